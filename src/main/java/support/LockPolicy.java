/*
 * The app lock's rules, without Android state: the PIN format, the wait after failed attempts, the
 * bytes that are hashed for a PIN and whether a resumed app must show the lock again.
 */
package support;

import java.nio.charset.StandardCharsets;

public final class LockPolicy {
    /** Attempts that cost no wait; the attempt is recorded before the PIN is checked. */
    private static final int FREE_ATTEMPTS = 5;
    private static final long FIRST_WAIT_MS = 30_000;
    private static final long MAX_WAIT_MS = 3_600_000;
    /** Time away after an unlock that still needs no new unlock. */
    public static final long RELOCK_GRACE_MS = 30_000;

    private LockPolicy() {
    }

    /** Exactly six ASCII digits; null or any other character fails. */
    public static boolean isSixDigits(String code) {
        return code != null && code.matches("[0-9]{6}");
    }

    /**
     * No wait up to FREE_ATTEMPTS, then 30 s doubling with each attempt, capped at one hour: the
     * 6th attempt gives 30 s, the 7th 60 s.
     */
    public static long lockoutMs(int attempts) {
        if (attempts <= FREE_ATTEMPTS) return 0;
        return Math.min(MAX_WAIT_MS, FIRST_WAIT_MS << Math.min(attempts - FREE_ATTEMPTS - 1, 20));
    }

    /** The salt followed by the code's UTF-8 bytes, in a new array that the caller zeroes. */
    public static byte[] hmacInput(String code, byte[] salt) {
        byte[] digits = code.getBytes(StandardCharsets.UTF_8);
        byte[] input = new byte[salt.length + digits.length];
        System.arraycopy(salt, 0, input, 0, salt.length);
        System.arraycopy(digits, 0, input, salt.length, digits.length);
        java.util.Arrays.fill(digits, (byte) 0);
        return input;
    }

    /**
     * Never without a lock, always when the app was not just unlocked, never on return from the
     * app's own file picker, else only when a pause was recorded and the time away reached the
     * grace period.
     */
    public static boolean shouldRelock(boolean lockEnabled, boolean justUnlocked, long lockedSinceMs,
                                       long nowElapsed, boolean returnedFromFileChooser) {
        if (!lockEnabled) return false;
        if (!justUnlocked) return true;
        if (returnedFromFileChooser) return false;
        return lockedSinceMs >= 0 && nowElapsed - lockedSinceMs >= RELOCK_GRACE_MS;
    }
}
