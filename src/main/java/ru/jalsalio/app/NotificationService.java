/*
 * Keeps a signed-in session's server event stream open in a foreground service and turns what
 * arrives into notifications. onCreate registers the channels. onStartCommand checks the stored
 * cookie, promotes the service to foreground and starts one worker thread. runEventLoop, on that
 * thread, fetches the account, pages through the backlog, checks for an active call, then reads a
 * server-sent event stream until it breaks, retrying with a growing pause. Every prefs write and
 * every hand-off to AppNotifier runs under AppNotifier.lock and only while isSessionActive
 * confirms the cookie snapshot still matches the stored one, so a sign-out or account switch
 * mid-request never applies stale data.
 */
package ru.jalsalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationService extends Service {
  /** Written by MainActivity on resume, pause and destroy; AppNotifier shows nothing while it is true. */
  static volatile boolean appInForeground;
  private SharedPreferences prefs;
  private NotificationManager notificationManager;
  private Thread worker;
  /**
   * Set once in onStartCommand to start the single worker, and cleared by onDestroy or a 401
   * response; the loop condition and isSessionActive both read it across threads.
   */
  private volatile boolean running = false;
  /**
   * Kept in a field so onDestroy, on the main thread, can disconnect it and unblock the worker's
   * pending readLine.
   */
  private volatile HttpURLConnection eventConnection;
  /**
   * Snapshot of the stored cookie, taken at the start of each loop pass; openConnection sends it,
   * and isSessionActive compares it with prefs to detect a change.
   */
  private String cookie = "";
  /**
   * Set only when a start intent carries the "media" extra, so it keeps its value across later
   * start commands that lack it; when non-empty it adds call-related foreground types and changes
   * the ongoing notification's text.
   */
  private String mediaType = "";
  private long userId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences("notifications", MODE_PRIVATE);
    notificationManager = getSystemService(NotificationManager.class);
    var connection = new NotificationChannel(
      "connection",
      "Фоновое подключение",
      NotificationManager.IMPORTANCE_LOW
    );
    connection.setSound(null, null);
    connection.setShowBadge(false);

    var messages = new NotificationChannel(
      "messages",
      "Сообщения",
      NotificationManager.IMPORTANCE_HIGH
    );
    messages.enableVibration(true);
    messages.setSound(
      android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
      new android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
        .build()
    );
    messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    var incomingCalls = new NotificationChannel(
      "calls",
      "Входящие звонки",
      NotificationManager.IMPORTANCE_HIGH
    );
    incomingCalls.enableVibration(true);
    incomingCalls.setSound(
      android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
      new android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .build()
    );
    incomingCalls.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    var silentMessages = new NotificationChannel(
      "messages_silent",
      "Беззвучные сообщения",
      NotificationManager.IMPORTANCE_LOW
    );
    silentMessages.setSound(null, null);
    silentMessages.enableVibration(false);
    silentMessages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    notificationManager.createNotificationChannels(java.util.Arrays.asList(
      connection,
      messages,
      incomingCalls,
      silentMessages
    ));

    // Adds one high-importance channel per custom tone, for example "soft" gives channel id
    // messages_soft playing the raw resource notify_soft.
    String[] sounds = {"soft", "bright"};
    for (var sound : sounds) {
      var channel = new NotificationChannel(
        "messages_" + sound,
        sound.equals("soft") ? "Тихий тон" : "Звонкий",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.enableVibration(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      channel.setSound(
        android.net.Uri.parse("android.resource://" + getPackageName() + "/raw/notify_" + sound),
        new android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
          .build()
      );
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    // Clearing running first makes the loop and isSessionActive stop before teardown; disconnect
    // unblocks a read in progress, and interrupt wakes the backoff sleep so the thread returns.
    running = false;
    if (eventConnection != null) {
      eventConnection.disconnect();
    }
    if (worker != null) {
      worker.interrupt();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A failed check stops the service without asking for a restart.
    if (!AppGuard.checkDebugger()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The "stop" action also forgets the cookie, so the loop condition fails and later starts see
    // no session.
    if (intent != null && "stop".equals(intent.getAction())) {
      prefs.edit().remove("cookie").apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (prefs.getString("cookie", "").isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && intent.hasExtra("media")) {
      mediaType = intent.getStringExtra("media");
    }
    try {
      // Foreground type flags: API 34+ always adds special use, and API 30+ during a call adds
      // microphone, plus camera for "video"; for example, API 34 with mediaType "video" ORs all
      // three, while below API 29 the overload without a type is used.
      int serviceTypes = 0;
      if (Build.VERSION.SDK_INT >= 34) {
        serviceTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
      }
      if (Build.VERSION.SDK_INT >= 30 && !mediaType.isEmpty()) {
        serviceTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (mediaType.equals("video")) {
          serviceTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
      }
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(1, buildNotification(), serviceTypes);
      } else {
        startForeground(1, buildNotification());
      }
    } catch (SecurityException | IllegalStateException exception) {
      // The system can refuse the foreground start; the service then stops instead of crashing.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Repeated start commands only refresh the foreground notification; only the first one starts
    // the worker.
    if (!running) {
      running = true;
      worker = new Thread(this::runEventLoop, "jalsalio-notifications");
      worker.start();
    }
    // If the service is recreated after being killed, the intent can be null, which every check
    // above allows.
    return START_STICKY;
  }

  private void runEventLoop() {
    int failures = 0;
    // Each pass is one full session attempt, repeated while the service runs and a cookie is
    // stored.
    while (running && !prefs.getString("cookie", "").isEmpty()) {
      try {
        cookie = prefs.getString("cookie", "");
        // The account fetch comes first and also tests the cookie, because a 401 in openConnection
        // signs out and stops the loop.
        var me = fetchJson("api/me");
        synchronized (AppNotifier.lock) {
          if (!isSessionActive()) {
            throw new IOException("Session changed");
          }
          userId = me.getLong("id");
          // On an account switch the cursor resets to -1, so the new user's backlog is read from
          // the start.
          if (prefs.getLong("user", 0) != userId) {
            prefs.edit().putLong("user", userId).putLong("cursor", -1).apply();
          }
        }
        PushRegistrar.refreshToken(this);
        // The stream is opened before the backlog is paged; a message that also arrives on the
        // stream with an id not above the saved cursor is skipped by the check in the read loop.
        eventConnection = openConnection("api/events", "GET", null);
        boolean more = true;
        // At most 10 pages per pass, ending sooner when the server reports no more; anything left
        // is read on a later pass, starting from the saved cursor.
        for (int page = 0; more && running && page < 10; page++) {
          var backlog = fetchJson("api/notifications?after=" + prefs.getLong("cursor", -1));
          var items = backlog.getJSONArray("items");
          for (int index = 0; index < items.length(); index++) {
            dispatchMessage(items.getJSONObject(index));
          }
          saveCursor(backlog.getLong("cursor"));
          more = backlog.getBoolean("more");
        }
        // fetchJson returns null for a literal "null" body, meaning there is no active call, and
        // any ringing is then cancelled.
        var activeCall = fetchJson("api/calls/active");
        if (activeCall != null) {
          dispatchCall(activeCall);
        } else {
          synchronized (AppNotifier.lock) {
            if (isSessionActive()) {
              new AppNotifier(this).cancelRinging(null);
            }
          }
        }
        // Parses server-sent events: an "event: " line sets the type, "data: " lines accumulate,
        // and a blank line dispatches the event and resets both.
        try (var input = new BufferedReader(
          new InputStreamReader(eventConnection.getInputStream(), "UTF-8")
        )) {
          var event = "";
          var data = new StringBuilder();
          while (running) {
            var line = input.readLine();
            if (line == null) {
              break;
            }
            if (line.isEmpty()) {
              if (data.length() > 0) {
                var payload = new JSONObject(data.toString());
                if (event.equals("message")) {
                  var message = payload.optJSONObject("message");
                  // Only messages newer than the stored cursor are shown; with cursor 40, id 40 is
                  // skipped, while id 41 is dispatched and becomes the new cursor.
                  if (message != null && message.optLong("id") > prefs.getLong("cursor", -1)) {
                    dispatchMessage(message);
                    saveCursor(message.optLong("id"));
                  }
                } else if (event.equals("call")) {
                  dispatchCall(payload);
                } else if (event.equals("update") && isSessionActive()) {
                  UpdateChecker.checkPendingVersion(this, payload.optLong("versionCode"));
                }
              }
              event = "";
              data.setLength(0);
            } else if (line.startsWith("event: ")) {
              event = line.substring(7);
            } else if (line.startsWith("data: ")) {
              // Accumulated data is capped near 100,000 characters; going over throws, which ends
              // the stream like any other read failure.
              if (data.length() + line.length() > 100_000) throw new IOException();
              data.append(line.substring(6));
            }
          }
        } catch (Exception ignored) {
          // the stream broke after the session had been set up
        }
        // A pass that got through setup restarts the backoff, so the reconnect after it waits 2 s.
        failures = 0;
      } catch (Exception ignored) {
        // setup failed; retried below with a growing pause
      } finally {
        // The stream connection is always dropped here, so the next pass opens a fresh one.
        if (eventConnection != null) {
          eventConnection.disconnect();
          eventConnection = null;
        }
      }
      // When running is false, continue re-tests the loop condition and exits without sleeping.
      if (!running) {
        continue;
      }
      failures++;
      try {
        // Pause is 1 s shifted by failures, capped at a shift of 5 and at 30 s: failures 1, 2, 3,
        // 4 and 5 or more give 2, 4, 8, 16 and 30 seconds.
        Thread.sleep(Math.min(30_000, 1_000L << Math.min(failures, 5)));
      } catch (InterruptedException interrupted) {
        // An interrupt from onDestroy ends the thread.
        return;
      }
    }
  }

  /**
   * Like dispatchCall, it forwards the event only under the shared lock and only for the session
   * this pass started with.
   */
  private void dispatchMessage(JSONObject message) {
    synchronized (AppNotifier.lock) {
      if (isSessionActive()) new AppNotifier(this).handleMessageEvent(message);
    }
  }

  private void dispatchCall(JSONObject call) {
    synchronized (AppNotifier.lock) {
      if (isSessionActive()) new AppNotifier(this).handleCallEvent(call);
    }
  }

  /**
   * True only while running and while the snapshot cookie is non-empty and equal to the stored
   * one; a sign-out or new login elsewhere changes the stored value and turns this false.
   */
  private boolean isSessionActive() {
    return running && !cookie.isEmpty() && cookie.equals(prefs.getString("cookie", ""));
  }

  /**
   * Reads the whole body into memory, capped at 2,097,152 bytes; a literal "null" body yields
   * null, and the connection is disconnected on every path.
   */
  private JSONObject fetchJson(String path) throws IOException, JSONException {
    var connection = openConnection(path, "GET", null);
    try (var input = connection.getInputStream()) {
      var output = new java.io.ByteArrayOutputStream();
      var buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1; ) {
        if (output.size() + count > 2_097_152) throw new IOException();
        output.write(buffer, 0, count);
      }
      var body = output.toString("UTF-8");
      return body.equals("null") ? null : new JSONObject(body);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns a connection only when the response is 200; with redirects not followed, a 3xx also
   * counts as non-200 and throws.
   */
  private HttpURLConnection openConnection(String path, String method, String body)
    throws IOException {
    AppGuard.requireUnprotected();
    var connection = (HttpURLConnection) new java.net.URL("https://messenger.example/" + path).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(45_000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    // Checked before the cookie header is set, so a replaced session's cookie is not sent.
    if (!isSessionActive()) throw new IOException("Session changed");
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("X-Requested-With", "ya-vmaks");
    connection.setRequestProperty(
      "User-Agent",
      "JalsaLioAndroid/" + UpdateManager.getVersionName(this)
    );
    if (body != null) {
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      try (var output = connection.getOutputStream()) {
        output.write(body.getBytes("UTF-8"));
      }
    }
    // Sign-out runs only if this is still the current session, so a cookie saved meanwhile for a
    // newer login is not erased.
    if (connection.getResponseCode() == 401) {
      connection.disconnect();
      synchronized (AppNotifier.lock) {
        if (isSessionActive()) {
          prefs.edit().remove("cookie").remove("user").apply();
          running = false;
          stopSelf();
        }
      }
      throw new IOException("signed out");
    }
    if (connection.getResponseCode() != 200) {
      connection.disconnect();
      throw new IOException("unavailable");
    }
    return connection;
  }

  private void saveCursor(long cursor) {
    synchronized (AppNotifier.lock) {
      if (isSessionActive()) {
        // The cursor never moves backward; with 50 stored, saving 45 keeps 50.
        prefs.edit().putLong("cursor", Math.max(cursor, prefs.getLong("cursor", -1))).apply();
      }
    }
  }

  /**
   * Ongoing notification on the silent "connection" channel; its title and text depend on whether
   * a call media type is set.
   */
  private Notification buildNotification() {
    return new Notification.Builder(this, "connection")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(mediaType.isEmpty() ? "ЯВМАКС" : "Звонок ЯВМАКС")
      .setContentText(
        mediaType.isEmpty()
          ? "Приём сообщений и звонков включён"
          : "Микрофон используется для звонка"
      )
      .setContentIntent(contentIntent(this, "", 1))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .build();
  }

  /**
   * Opens MainActivity with a VIEW intent for the app URL plus path; CLEAR_TOP with SINGLE_TOP
   * reuses a running instance, and FLAG_UPDATE_CURRENT replaces an existing pending intent that
   * has the same request code.
   */
  static PendingIntent contentIntent(Context context, String path, int code) {
    return PendingIntent.getActivity(
      context, code,
      new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
        .setData(android.net.Uri.parse("https://messenger.example/" + path))
        .addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        ),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
