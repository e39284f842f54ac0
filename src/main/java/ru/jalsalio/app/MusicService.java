/*
 * Bridges the audio player of a WebView page to Android media controls. The page reports its state
 * as JSON through updateState, which either starts this foreground service or feeds the running
 * instance. applyState then copies that state into a MediaSession, a wake lock and a media-style
 * notification. Commands flow back the other way through sendCommand, which fires a
 * 'jalsalio-music-command' DOM event in the page; they come from media buttons, headphone
 * unplugging, notification buttons and duckOrPause. The page and the live service are held in
 * static fields, so only one page and one service are linked at a time.
 */
package ru.jalsalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class MusicService extends Service {
  /**
   * Held weakly so the service never keeps the page's WebView alive; once it is cleared or
   * collected, sendCommand and onStartCommand stop the service.
   */
  private static WeakReference<WebView> webViewRef = new WeakReference<>(null);
  /**
   * Lets the static helpers reach the running service directly instead of sending another start
   * intent.
   */
  private static MusicService instance;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Re-posting this in duckOrPause pushes the restore back, so several duck requests within 1400
   * ms end in a single unduck.
   */
  private final Runnable unduckRunnable = () -> sendCommand("unduck", 0d);
  /**
   * Pauses the page when audio is about to move to the loudspeaker, for example when headphones
   * are unplugged.
   */
  private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      sendCommand("pause", 0d);
    }
  };

  private MediaSession mediaSession;
  private boolean playing;
  /**
   * Last applied values; applyState compares the next state against them to decide whether the
   * notification must be rebuilt.
   */
  private String trackId = "", trackTitle = "";
  /**
   * Milliseconds; positionMs is the position at the elapsedRealtime moment startedAtMs, the pair
   * PlaybackState uses to extrapolate progress.
   */
  private long durationMs, positionMs, startedAtMs;
  private PowerManager.WakeLock wakeLock;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    wakeLock = getSystemService(PowerManager.class)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JalsaLio:Music");
    // Not reference counted, so the repeated acquire and release calls in applyState toggle one
    // hold however many updates arrive.
    wakeLock.setReferenceCounted(false);
    NotificationChannel channel = new NotificationChannel(
        "music", "Музыка", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);

    mediaSession = new MediaSession(this, "ЯВМАКС Музыка");
    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
        | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { sendCommand("play", 0d); }
      @Override public void onPause() { sendCommand("pause", 0d); }
      @Override public void onStop() { sendCommand("stop", 0d); }
      // The session reports milliseconds while the page expects seconds: 90500 becomes 90.5.
      @Override public void onSeekTo(long pos) { sendCommand("seek", pos / 1000d); }
      @Override public void onFastForward() { sendCommand("forward", 0d); }
      @Override public void onRewind() { sendCommand("back", 0d); }
    }, new Handler(Looper.getMainLooper()));
    // From Tiramisu an export flag is required; NOT_EXPORTED stops other apps from sending this
    // receiver the action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
          RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // With no linked WebView there is nothing to control, so the service ends instead of showing a
    // notification.
    if (intent == null || webViewRef.get() == null) { stopSelf(); return START_NOT_STICKY; }
    String action = intent.getAction();
    // Intents with an action come from the notification buttons built by actionIntent; the intent
    // without one is the first start from updateState, carrying the raw JSON.
    if (action != null) sendCommand(action, 0d);
    else try { applyState(new JSONObject(intent.getStringExtra("state"))); }
    catch (Exception error) { stopSelf(); }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    mainHandler.removeCallbacks(unduckRunnable);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    // A newer instance may already have replaced the static field; only the owning service clears
    // it and the page link.
    if (instance == this) { instance = null; webViewRef.clear(); }
    try { unregisterReceiver(noisyReceiver); } catch (Exception ignored) {}
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
    }
    stopForeground(true);
    super.onDestroy();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    sendCommand("stop", 0d);
    stopSelf();
  }

  /**
   * Checks before anything is linked: at most 4096 characters, id 1 to 80 characters, title at
   * most 256, and position and duration finite and between 0 and 604800 seconds. Any failed check
   * or parse error returns silently, and an inactive state releases instead.
   */
  static void updateState(Context context, WebView view, String json) {
    if (json == null || json.length() > 4096) return;
    try {
      JSONObject state = new JSONObject(json);
      if (!state.optBoolean("active")) { releaseFor(context, view); return; }
      String id = state.optString("id"), title = state.optString("title");
      if (id.length() > 80 || id.isEmpty() || title.length() > 256) return;
      double position = state.optDouble("position", 0), duration = state.optDouble("duration", 0);
      if (!Double.isFinite(position) || !Double.isFinite(duration)
          || position < 0 || duration < 0 || position > 604800 || duration > 604800) return;
      // Set before the service is started, because onStartCommand stops at once when this
      // reference is empty.
      webViewRef = new WeakReference<>(view);
      if (instance != null) instance.applyState(state);
      else context.startForegroundService(new Intent(context, MusicService.class).putExtra("state", json));
    } catch (Exception ignored) {}
  }

  /**
   * Only the WebView that currently owns the session can stop it; a release from any other view is
   * ignored.
   */
  static void releaseFor(Context context, WebView view) {
    if (webViewRef.get() != view) return;
    webViewRef.clear();
    context.stopService(new Intent(context, MusicService.class));
  }

  static void duckOrPause(boolean pause) {
    // Posted to the main looper so that reading instance and scheduling on mainHandler happen on
    // one thread whatever the caller's thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      MusicService service = instance;
      if (service == null || !service.playing) return;
      if (pause) { service.sendCommand("pause", 0); return; }
      service.sendCommand("duck", 0);
      service.mainHandler.removeCallbacks(service.unduckRunnable);
      service.mainHandler.postDelayed(service.unduckRunnable, 1400);
    });
  }

  private void applyState(JSONObject state) {
    String nextId = state.optString("id"), nextTitle = state.optString("title", "Музыка");
    boolean nextPlaying = state.optBoolean("playing");
    // Seconds become milliseconds: 215.4 gives 215400.
    long nextDuration = (long) (state.optDouble("duration", 0) * 1000);
    // The playing flag is included because the notification's middle button and its ongoing flag
    // depend on it.
    boolean metadataChanged = !nextId.equals(trackId) || !nextTitle.equals(trackTitle)
        || playing != nextPlaying || durationMs != nextDuration;
    trackId = nextId;
    trackTitle = nextTitle;
    playing = nextPlaying;
    durationMs = nextDuration;
    positionMs = (long) (state.optDouble("position", 0) * 1000);
    // Progress is extrapolated from the reported position starting now.
    startedAtMs = SystemClock.elapsedRealtime();
    if (playing && !wakeLock.isHeld()) wakeLock.acquire();
    if (!playing && wakeLock.isHeld()) wakeLock.release();
    mediaSession.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, trackTitle)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "ЯВМАКС")
        .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
            BitmapFactory.decodeResource(getResources(), R.drawable.album_art))
        .build());
    mediaSession.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
            | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD
            | PlaybackState.ACTION_REWIND)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
            positionMs, playing ? 1f : 0f, startedAtMs)
        .build());
    mediaSession.setActive(true);
    // Position-only updates skip the rebuild. The first call always differs from the initial empty
    // trackId because updateState rejects empty ids, so startForeground runs after
    // startForegroundService.
    if (metadataChanged) showNotification();
  }

  private void showNotification() {
    // 40830 also serves as the notification id; the action intents use 40831 to 40834 so every
    // PendingIntent stays distinct.
    PendingIntent openApp = PendingIntent.getActivity(this, 40830,
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    mediaSession.setSessionActivity(openApp);
    Notification notification = new Notification.Builder(this, "music")
        .setSmallIcon(R.drawable.ic_music)
        .setContentTitle(trackTitle).setContentText("ЯВМАКС")
        .setContentIntent(openApp).setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_TRANSPORT)
        .setOngoing(playing)
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_rew,
            "Назад на 10 секунд", actionIntent("back", 40831)).build())
        .addAction(new Notification.Action.Builder(
            playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
            playing ? "Пауза" : "Продолжить",
            actionIntent(playing ? "pause" : "play", 40832)).build())
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_ff,
            "Вперёд на 10 секунд", actionIntent("forward", 40833)).build())
        .setDeleteIntent(actionIntent("stop", 40834))
        .setStyle(new Notification.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2))
        .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(40830, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(40830, notification);
  }

  private PendingIntent actionIntent(String action, int requestCode) {
    // Tapping a button delivers this intent to onStartCommand, which forwards the action to the
    // page.
    return PendingIntent.getService(this, requestCode,
        new Intent(this, MusicService.class).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Stops the service when the page is gone. Otherwise it builds detail such as
   * {"id":"abc","action":"seek","position":90.5} with JSONObject, so the values are escaped before
   * being joined into the script. It then evaluates the script on the view's own thread.
   */
  private void sendCommand(String action, double position) {
    WebView view = webViewRef.get();
    if (view == null) { stopSelf(); return; }
    try {
      JSONObject detail = new JSONObject().put("id", trackId)
          .put("action", action).put("position", position);
      view.post(() -> view.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('jalsalio-music-command',{detail:"
              + detail.toString() + "}));", null));
    } catch (Exception ignored) {}
  }
}
