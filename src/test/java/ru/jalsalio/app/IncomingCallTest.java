/*
 * Follows a ringing call from the event to the screen shown over the lock screen. AppNotifier gets
 * a ringing event addressed to the stored user 7 and posts a notification. Its content intent,
 * launched as IncomingCallActivity, opens the call URL through the start page.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IncomingCallTest extends AppHost {
  @Test
  public void ringingCallOpensCallScreenOverLockScreen() throws Exception {
    // The stored user id matches the event's callee, 7.
    app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putLong("user", 7).apply();
    String id = "0f0f0f0f-0000-4000-8000-00000000000a";
    new AppNotifier(app).handleCallEvent(new JSONObject().put("id", id).put("state", "ringing")
        .put("callee", 7).put("kind", "audio").put("created", System.currentTimeMillis())
        .put("peer", new JSONObject().put("name", "Борис")));
    // The ringing call's notification is read under id 2.
    Notification ringing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    Intent full = shadowOf(ringing.contentIntent).getSavedIntent();
    Intent answer = shadowOf(IncomingCallActivity.createIncomingPendingIntent(app, id, true)).getSavedIntent();
    // The content intent uses request code 22 and the answer intent uses 21, so the two must
    // differ.
    assertNotEquals(shadowOf(ringing.contentIntent).getRequestCode(),
        shadowOf(IncomingCallActivity.createIncomingPendingIntent(app, id, true)).getRequestCode());
    assertTrue(answer.getDataString().endsWith("#call=" + id + "&answer=1"));

    IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
    // onCreate sets showOverLockScreen once the WebView exists.
    assertTrue(screen.showOverLockScreen);
    // The root URL with a call fragment is not loaded directly; it goes in as the encoded target
    // of the start page.
    assertEquals("https://messenger.example/_native/start?target="
        + Uri.encode("https://messenger.example/#call=" + id), screen.webView.getUrl());
  }
}
