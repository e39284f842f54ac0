/*
 * Handles three broadcasts. Message-notification actions go to MessageNotifications on a
 * background thread. Boot completion restarts NotificationService when notifications are enabled
 * and a cookie is stored. "decline" for a call cancels its ringing and posts to the call's end
 * endpoint using the stored cookie. Background work uses goAsync, and finish runs in finally so
 * the broadcast is always released.
 */
package ru.jalsalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NotificationActions extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!AppGuard.checkDebugger()) return;
    if (MessageNotifications.isMessageAction(intent.getAction())) {
      final PendingResult result = goAsync();
      new Thread(() -> {
        try {
          new AppNotifier(context);
          MessageNotifications.handleNotificationAction(context, intent);
        } finally {
          result.finish();
        }
      }, "message-action").start();
      return;
    }
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
      // Missing preferences count as enabled; an empty cookie means there is no session, so
      // nothing is started.
      if (!preferences.getBoolean("enabled", true) || preferences.getString("cookie", "").isEmpty()) return;
      try {
        context.startForegroundService(new Intent(context, NotificationService.class));
      } catch (Exception ignored) {
        // A refused foreground-service start is ignored.
      }
      return;
    }
    if (!"decline".equals(intent.getAction())) return;
    String callId = intent.getStringExtra("callId");
    // Only 36-character strings of lowercase hex and dashes reach the URL path.
    if (callId == null || !callId.matches("[a-f0-9-]{36}")) return;
    // Ringing stops at once on the receiving thread, whether or not the network request later
    // succeeds.
    new AppNotifier(context).cancelRinging(callId);
    final PendingResult result = goAsync();
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        String cookie = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("cookie", "");
        // Returning here still runs the finally block, so the broadcast is finished.
        if (cookie.isEmpty()) return;
        URL url = new URL("https://messenger.example/api/calls/" + callId + "/end");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // A redirect response is taken as final instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("X-Requested-With", "ya-vmaks");
        connection.setRequestProperty("Origin", "https://messenger.example");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
          output.write("{}".getBytes("UTF-8"));
        }
        // Reading the response code sends and completes the request; the status itself is not
        // checked.
        connection.getResponseCode();
      } catch (Exception ignored) {
        // Network failures are ignored.
      } finally {
        if (connection != null) connection.disconnect();
        result.finish();
      }
    }, "decline-call").start();
  }
}
