/*
 * Wraps the app lock's cipher for the biometric prompt, which hands it back unlocked.
 */
package support;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

public final class CryptoObjectFactory {
    private CryptoObjectFactory() {
    }

    public static BiometricPrompt.CryptoObject wrap(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }
}
