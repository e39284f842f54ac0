/*
 * Decides whether MainActivity keeps FLAG_SECURE on. Two sources ask for it: the app lock while it
 * covers the page, and the page itself while it shows a protected story. reset runs on every
 * navigation and drops only the page's request, so the lock's protection stays while the lock
 * shows.
 */
package support;

public final class PrivacyGuard {
    private boolean lockProtection;
    private boolean storyProtection;

    public boolean isEnabled() {
        return lockProtection || storyProtection;
    }

    public void setLockProtection(boolean enabled) {
        lockProtection = enabled;
    }

    public void setStoryProtection(boolean enabled) {
        storyProtection = enabled;
    }

    public void reset() {
        storyProtection = false;
    }
}
