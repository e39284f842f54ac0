/*
 * Called after the biometric prompt is built and before it authenticates. The platform prompt is
 * ready once built, so there is no work to do here.
 */
package support;

public final class BiometricPrep {
    private BiometricPrep() {
    }

    public static void prepare() {
    }
}
