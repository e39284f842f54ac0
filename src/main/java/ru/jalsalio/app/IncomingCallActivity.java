/*
 * Shows the web client at a ringing call over the lock screen. The call notification opens it
 * through createIncomingPendingIntent: its answer action with answer=1, its full-screen and
 * content intent without. The page poll clears the lock-screen flags when the call ends.
 */
package ru.jalsalio.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class IncomingCallActivity extends MainActivity {
    static PendingIntent createIncomingPendingIntent(Context context, String callId, boolean answer) {
        Intent intent = new Intent(context, IncomingCallActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://" + APP_HOST + "/#call=" + Uri.encode(callId)
                + (answer ? "&answer=1" : "")))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes keep the answer and full-screen intents apart from each other and
        // from the decline broadcast's 20.
        return PendingIntent.getActivity(context, answer ? 21 : 22, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (webView != null) setShowOverLockScreen(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (webView != null) setShowOverLockScreen(true);
    }
}
