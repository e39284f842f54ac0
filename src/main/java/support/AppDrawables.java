/*
 * The drawable ids the app's views and notifications use, in one place.
 */
package support;

import ru.jalsalio.app.R;

public final class AppDrawables {
    public static final int logo = R.drawable.app_logo;
    public static final int notificationIcon = R.drawable.ic_notification;
    public static final int smallIcon = R.drawable.ic_music;
    public static final int albumArt = R.drawable.album_art;

    private AppDrawables() {
    }
}
