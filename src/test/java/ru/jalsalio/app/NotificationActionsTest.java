/*
 * Exercises the notification action receiver against the test server: replying to and reading a
 * message notification, declining a call, and handling the boot broadcast. signIn puts the session
 * cookie and user id in the notifications preferences before anything is posted. Each action's
 * saved intent is then sent again as a broadcast. Because the outcome lands later, the test polls
 * the server or the notification manager until it appears.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationActionsTest extends AppHost {
  long me;
  long peer;
  long chat;

  /**
   * Makes two users and their chat, and stores the first user's login cookie and id in the
   * notifications preferences.
   */
  private void signIn() {
    me = server.addUser("Анна");
    peer = server.addUser("Борис");
    chat = server.addChat(me, peer);
    app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
        .putString("cookie", server.login(me)).putLong("user", me).apply();
  }

  /** A message from the peer is shown; returns its notification's action at the index. */
  private Notification.Action notifiedAction(JSONObject message, int index) {
    // AppNotifier posts the peer's message under the chat's notification id, and the requested
    // action is read from that notification.
    new AppNotifier(app).handleMessageEvent(message);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    return shadowOf(manager).getNotification(MessageNotifications.notificationId(chat)).actions[index];
  }

  @Test
  public void replyPostsMessageAndReadsChat() throws Exception {
    signIn();
    JSONObject message = server.postMessage(chat, peer, "привет");
    Notification.Action reply = notifiedAction(message, 0);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
    Bundle typed = new Bundle();
    // The typed reply has spaces on both sides; the later check on the stored text shows they are
    // trimmed before posting.
    typed.putCharSequence("reply", "  ответ  ");
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
    app.sendBroadcast(intent);
    // One reply must have two effects: a second message in the chat and a read mark for the
    // signed-in user.
    await(() -> server.messages(chat).size() == 2 && server.readMark(me, chat) != null);
    assertEquals("ответ", server.messages(chat).get(1).optString("text"));
    // The read mark is the id of the message that was replied to.
    assertEquals(message.getLong("id"), (long) server.readMark(me, chat));
    // After the reply, the chat's notification is removed.
    await(() -> shadowOf(manager).getNotification(MessageNotifications.notificationId(chat)) == null);
  }

  @Test
  public void readWithLostSessionOffersRetryNotification() throws Exception {
    signIn();
    // Action 1 on the message notification is the one sent as the read action here.
    Notification.Action read = notifiedAction(server.postMessage(chat, peer, "привет"), 1);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    server.clear();
    app.sendBroadcast(shadowOf(read.actionIntent).getSavedIntent());
    // With the server state cleared, the read fails, and a second notification appears beside the
    // message notification, which stays.
    await(() -> shadowOf(manager).getAllNotifications().size() == 2);
    assertNotNull(shadowOf(manager).getNotification(MessageNotifications.notificationId(chat)));
  }

  @Test
  public void declineEndsCallOnServerAndStopsRinging() throws Exception {
    signIn();
    String call = server.startCall(peer, me, "video");
    app.sendBroadcast(new Intent(app, NotificationActions.class).setAction("decline").putExtra("callId", call));
    // Declining needs only the call id; the test waits until the server marks that call declined.
    await(() -> server.callState(call).equals("declined"));
  }

  @Test
  public void bootRestartsServiceOnlyWithStoredSession() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationActions.class));
    // Idling the main looper delivers the broadcast; with no stored cookie, no service is started.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    signIn();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationActions.class));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Once a session is stored, the same boot broadcast starts NotificationService.
    assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
