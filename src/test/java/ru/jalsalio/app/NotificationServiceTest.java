package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NotificationServiceTest extends AppHost {
  @Test
  public void messageAndRingingCallBecomeNotifications() throws Exception {
    long me = server.addUser("Анна");
    long peer = server.addUser("Борис");
    long chat = server.addChat(me, peer);
    server.postMessage(chat, peer, "backlog");
    app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
        .putString("cookie", server.login(me)).apply();
    ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    try {
      await(() -> shadowOf(manager).getAllNotifications().size() >= 2);
      await(() -> server.requests.contains("GET messenger.example /api/events"));
      Thread.sleep(300);
      server.postMessage(chat, peer, "live");
      await(() -> {
        Notification n = shadowOf(manager).getNotification(MessageNotifications.notificationId(chat));
        return n != null && "live".equals(n.extras.getString(Notification.EXTRA_TEXT));
      });
      server.startCall(peer, me, "audio");
      await(() -> shadowOf(manager).getNotification(2) != null);
      assertEquals("Борис", shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    } finally {
      service.destroy();
    }
  }
}
