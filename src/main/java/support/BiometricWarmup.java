/*
 * Called before the biometric prompt is built. The platform prompt needs nothing loaded ahead, so
 * there is no work to do here.
 */
package support;

public final class BiometricWarmup {
    private BiometricWarmup() {
    }

    public static void warmUp() {
    }
}
