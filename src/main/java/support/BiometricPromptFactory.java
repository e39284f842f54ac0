/*
 * Makes the builder of the system biometric prompt that the app lock shows.
 */
package support;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public final class BiometricPromptFactory {
    private BiometricPromptFactory() {
    }

    public static BiometricPrompt.Builder create(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
