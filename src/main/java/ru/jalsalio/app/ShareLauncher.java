/*
 * Hands page links to other apps: the invitation URL to the system share sheet, and sms: or smsto:
 * links to the SMS app. A missing handler gives a toast.
 */
package ru.jalsalio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

abstract class ShareLauncher {
    /** Only an invitation on the app origin is shared. */
    static void shareInvite(Activity activity, String url) {
        if (url == null || !MainActivity.isAppUri(Uri.parse(url))) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url);
        start(activity, Intent.createChooser(send, "Пригласить"));
    }

    static void openSmsLink(Activity activity, Uri uri) {
        start(activity, new Intent(Intent.ACTION_SENDTO, uri));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Не найдено приложение для отправки", Toast.LENGTH_LONG).show();
        }
    }
}
