/*
 * Checks the activity's page state poll. After each 1.5 second tick, the page's answer decides
 * whether the notification service runs, whether the session cookie is kept and whether the screen
 * stays on. The network type is sent once per page.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.time.Duration;

import org.junit.Test;

public class PageStatePollTest extends AppHost {
  private static void tick(MainActivity activity, String state) {
    // Advancing the main looper by 1.5 seconds lets the poll fire; answer then hands the page's
    // state back to the activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    answer(activity, state);
  }

  @Test
  public void loginStartsNotificationServiceAndLogoutStopsIt() {
    MainActivity activity = launch().get();
    long me = server.addUser("Анна");
    // The session is set as the WebView's cookie for the app origin, which is later found copied
    // into the notification preferences.
    CookieManager.getInstance().setCookie("https://messenger.example/", server.login(me));
    // Logged in with an audio call in progress: the service starts with media audio, and the
    // window keeps the screen on.
    tick(activity, "{\"loggedIn\":true,\"loggedOut\":false,\"media\":\"audio\",\"callId\":\"c1\"}");
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
    assertEquals("audio", started.getStringExtra("media"));
    assertTrue(app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("cookie", "")
        .contains("session="));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    // Logged out: the service is stopped and the stored cookie is emptied.
    tick(activity, "{\"loggedIn\":false,\"loggedOut\":true,\"media\":\"\",\"callId\":\"\"}");
    assertEquals(NotificationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals("", app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("cookie", ""));
  }

  @Test
  public void networkTypeIsSentOncePerPage() {
    MainActivity activity = launch().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    // The first tick sends the network type and remembers what it sent.
    assertFalse(activity.lastNetworkType.isEmpty());
    String sent = activity.lastNetworkType;
    // A finished page resets it to empty, so the next tick sends the same type again to the new
    // page.
    web(activity).getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
    assertEquals("", activity.lastNetworkType);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals(sent, activity.lastNetworkType);
  }
}
