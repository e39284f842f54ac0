/*
 * Runs NotificationService against the test server's event stream and checks what it turns into
 * notifications and pending update jobs. startSignedIn stores a session cookie, creates and starts
 * the service, and waits until its event request reaches the server. Only then do the tests post
 * messages, calls or releases. Each test clears the server before destroying the service, as the
 * comment in its finally block explains.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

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
    ServiceController<NotificationService> service = startSignedIn(me);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    try {
      // Waits until at least two notifications are up before sending the live message.
      await(() -> shadowOf(manager).getAllNotifications().size() >= 2);
      server.postMessage(chat, peer, "live");
      // The chat keeps one notification: the same id now shows the live message as its text.
      await(() -> {
        Notification n = shadowOf(manager).getNotification(MessageNotifications.notificationId(chat));
        return n != null && "live".equals(n.extras.getString(Notification.EXTRA_TEXT));
      });
      server.startCall(peer, me, "audio");
      // The incoming call shows as notification 2, titled with the caller's name.
      await(() -> shadowOf(manager).getNotification(2) != null);
      assertEquals("Борис", shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    } finally {
      // Ends the open stream first: the JDK's disconnect waits for a blocked read.
      server.clear();
      service.destroy();
    }
  }

  @Test
  public void announcedReleaseIsCheckedOnlyWhenNewer() throws Exception {
    ServiceController<NotificationService> service = startSignedIn(server.addUser("Анна"));
    File apk = new File(app.getFilesDir(), "jalsalio.apk");
    Files.write(apk.toPath(), new byte[] {1, 2, 3});
    String manifest = "GET updates.example /android/update.json";
    try {
      server.publishRelease(apk, "ru.jalsalio.app", 1, "1.0");
      server.publishRelease(apk, "ru.jalsalio.app", 2, "2.0");
      JobScheduler jobs = app.getSystemService(JobScheduler.class);
      // Waits for both the manifest fetch and a job pending under id 40817 once version 2 has been
      // announced.
      await(() -> server.requests.contains(manifest) && jobs.getPendingJob(40817) != null);
      // The installed version 1 fetched nothing; only version 2's announcement did.
      assertEquals(1, server.requests.stream().filter(manifest::equals).count());
    } finally {
      // Ends the open stream first: the JDK's disconnect waits for a blocked read.
      server.clear();
      service.destroy();
    }
  }

  /** The service on a stored session cookie, once its event stream is open. */
  private ServiceController<NotificationService> startSignedIn(long user) throws Exception {
    // The cookie is in the notifications preferences before the service is created.
    app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
        .putString("cookie", server.login(user)).apply();
    ServiceController<NotificationService> service =
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
    await(() -> server.requests.contains("GET messenger.example /api/events"));
    // The logged request shows the stream was asked for, not that the service is already reading
    // it; the short pause covers that gap before the tests post events.
    Thread.sleep(300);
    return service;
  }
}
