/*
 * Tests page commands that the activity receives as navigations to /android/ paths on the app
 * origin. They cover handing an incoming share to the page, sharing an invitation, opening a chat
 * window, screenshot protection, stopping a ring and asking for contacts. A command is fired
 * through navigate. Its effect is read from started activities, window flags, notifications, or
 * the last JavaScript evaluated in the WebView. Replies to the page arrive as evaluated scripts,
 * so the tests match on the event names inside them.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PageCommandsTest extends AppHost {
  /**
   * The start URL with the app root as its encoded target, used as the page URL in load callbacks.
   */
  static final String PAGE = "https://messenger.example/_native/start?target=https%3A%2F%2Fmessenger.example%2F";

  @Test
  public void incomingShareReachesThePageWithItsFiles() throws Exception {
    // The shared stream points at a real cache file, so its bytes can be read back and sent to the
    // page.
    File file = new File(app.getCacheDir(), "photo.txt");
    Files.write(file.toPath(), "hello".getBytes("UTF-8"));
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    // The share intent itself launches the activity, as a share from another app would.
    MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, share).setup().get();
    // The page loads: onPageStarted invalidates, onPageFinished first announces the share.
    web(activity).getWebViewClient().onPageStarted(activity.webView, PAGE, null);
    // Marking the page ready after onPageStarted makes the activity announce the pending share in
    // a script.
    activity.shareHandler.notifyPageReady();
    String announced = web(activity).getLastEvaluatedJavascript();
    assertTrue(announced, announced.contains("jalsalio-incoming-share") && announced.contains("photo.txt"));
    // The share sits as JSON inside a script string, so its quotes are escaped. The pattern keeps
    // only the 36 hex-or-dash characters after the escaped "id":" key; a payload holding id
    // 0f0f0f0f-0000-4000-8000-000000000001 yields exactly that text.
    String id = announced.replaceFirst("(?s).*\\\\\"id\\\\\":\\\\\"([0-9a-f-]{36}).*", "$1");
    // Asking for the files by id is claimed as a command. The file contents come back in a later
    // script, hence the wait that follows.
    assertTrue(navigate(activity, "https://messenger.example/android/incoming-share?id=" + id, false));
    await(() -> web(activity).getLastEvaluatedJavascript().contains("jalsalio-incoming-share-files"));
    assertTrue(web(activity).getLastEvaluatedJavascript().contains("aGVsbG8="));
    // Delivered once: the next page hears of no share.
    web(activity).getWebViewClient().onPageStarted(activity.webView, PAGE, null);
    activity.shareHandler.notifyPageReady();
    assertFalse(web(activity).getLastEvaluatedJavascript().contains("jalsalio-incoming-share"));
  }

  @Test
  public void invitationAndChatWindowCommandsStartActivities() {
    MainActivity activity = launch().get();
    // With navigate's last argument false, the invitation command is claimed but starts nothing.
    assertTrue(navigate(activity, "https://messenger.example/android/share-invitation?url="
        + Uri.encode("https://messenger.example/invite/abc"), false));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // With it true, a chooser starts that wraps an ACTION_SEND carrying the invitation link as its
    // text.
    navigate(activity, "https://messenger.example/android/share-invitation?url="
        + Uri.encode("https://messenger.example/invite/abc"), true);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://messenger.example/invite/abc", send.getStringExtra(Intent.EXTRA_TEXT));
    // A link to another host is refused, and nothing starts.
    navigate(activity, "https://messenger.example/android/share-invitation?url="
        + Uri.encode("https://evil.example/"), true);
    assertNull(shadowOf(activity).getNextStartedActivity());

    // The chat window command starts ChatWindowActivity, a MainActivity subclass, which is built
    // here from that very intent.
    assertTrue(navigate(activity, "https://messenger.example/android/open-chat-window?chat=42", false));
    Intent window = shadowOf(activity).getNextStartedActivity();
    assertEquals(ChatWindowActivity.class.getName(), window.getComponent().getClassName());
    MainActivity chat = org.robolectric.Robolectric.buildActivity(ChatWindowActivity.class, window).setup().get();
    // The chat id reaches the page as a fragment of the app root inside the encoded start target.
    assertEquals("https://messenger.example/_native/start?target="
        + Uri.encode("https://messenger.example/#chat=42"), chat.webView.getUrl());
  }

  @Test
  public void storyProtectionSetsSecureFlagUntilNavigation() {
    MainActivity activity = launch().get();
    // enabled=1 sets FLAG_SECURE on the activity's window.
    navigate(activity, "https://messenger.example/android/story-protection?enabled=1", false);
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    // Any new page start clears the flag, so each page has to ask again.
    web(activity).getWebViewClient().onPageStarted(activity.webView, PAGE, null);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void stopCallRingCancelsOnlyTheRingingCall() {
    MainActivity activity = launch().get();
    String call = "0f0f0f0f-0000-4000-8000-000000000001";
    // The ringing call's id is kept in the notifications preferences, and a call notification
    // under id 2 is posted by hand.
    app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putString("ringing", call).apply();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    manager.notify(2, new Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_notification).build());
    // An id other than the stored one leaves the notification in place.
    navigate(activity, "https://messenger.example/android/stop-call-ring?id=0f0f0f0f-0000-4000-8000-000000000002", false);
    assertNotNull(shadowOf(manager).getNotification(2));
    navigate(activity, "https://messenger.example/android/stop-call-ring?id=" + call, false);
    assertNull(shadowOf(manager).getNotification(2));
  }

  @Test
  public void phoneContactsDeniedPermissionAnswersThePage() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    navigate(activity, "https://messenger.example/android/phone-contacts?request="
        + "0f0f0f0f-0000-4000-8000-000000000003&owner=7", false);
    // The page state answered after the command carries the same owner, 7, and after it
    // READ_CONTACTS is requested.
    answer(activity, "{\"owner\":\"7\",\"open\":true,\"loggedIn\":true}");
    assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // A result of -1, PERMISSION_DENIED, must still answer the page, with a contacts event that
    // mentions the permission.
    activity.onRequestPermissionsResult(106, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {-1});
    await(() -> web(activity).getLastEvaluatedJavascript().contains("jalsalio-phone-contacts"));
    assertTrue(web(activity).getLastEvaluatedJavascript().contains("permission"));
  }
}
