/*
 * Stand-in for the device's biometric sensor behind BiometricPrompt: the host's own prompt shadow
 * drops the CryptoObject, so a success could never hand back the unlocked cipher. This one keeps
 * the prompt's CryptoObject and returns it when the host succeeds the current session.
 */
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt {
    private static Runnable success;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        success = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))));
        cancel.setOnCancelListener(() -> success = null);
    }

    /** The user's finger is accepted for the prompt now showing. */
    public static void authenticateSuccessfully() {
        Runnable current = success;
        success = null;
        if (current == null) throw new IllegalStateException("no prompt is showing");
        current.run();
    }
}
