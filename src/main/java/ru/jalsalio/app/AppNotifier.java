/*
 * Creates the app's notification channels and turns incoming message and call events into
 * notifications. handleMessageEvent and handleCallEvent reload the signed-in user into userId,
 * return early when there is no user or notifications are disabled, and run under the static lock
 * that MessageNotifications also takes when it cancels. Message notifications use one id per chat
 * and record the last shown message id under seen_<user>_<chat>. The single ringing call uses id 2
 * and keeps its details in preferences, while a finishedCalls map stops a call from ringing again
 * for two minutes after it ends.
 */
package ru.jalsalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

final class AppNotifier extends ContextWrapper {
    /**
     * Shared monitor for all notification posting and cancelling in this class and in
     * MessageNotifications.handleNotificationAction.
     */
    static final Object lock = new Object();
    final SharedPreferences prefs;
    final NotificationManager nm;
    /**
     * Reloaded from preferences at the start of each event and read by showMessage and
     * showIncomingCall; it is only assigned under lock.
     */
    long userId;

    /**
     * Channels are created on every construction; for a channel that already exists, Android keeps
     * the user's sound and importance settings and only updates names.
     */
    AppNotifier(Context base) {
        super(base);
        prefs = getSharedPreferences("notifications", MODE_PRIVATE);
        nm = getSystemService(NotificationManager.class);
        NotificationChannel connection = new NotificationChannel("connection",
            "Фоновое подключение", NotificationManager.IMPORTANCE_LOW);
        connection.setSound(null, null);
        connection.setShowBadge(false);
        NotificationChannel messages = new NotificationChannel("messages",
            "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        messages.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel calls = new NotificationChannel("calls",
            "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
        calls.enableVibration(true);
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        calls.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel silentMessages = new NotificationChannel("messages_silent",
            "Беззвучные сообщения", NotificationManager.IMPORTANCE_LOW);
        silentMessages.setSound(null, null);
        silentMessages.enableVibration(false);
        silentMessages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannels(Arrays.asList(connection, messages, calls, silentMessages));
        // Each of the two tone channels plays a bundled raw sound, notify_soft or notify_bright,
        // resolved through the package name.
        for (String tone : new String[] { "soft", "bright" }) {
            NotificationChannel toneChannel = new NotificationChannel(
                "messages_" + tone, tone.equals("soft") ? "Тихий тон" : "Звонкий", NotificationManager.IMPORTANCE_HIGH);
            toneChannel.enableVibration(true);
            toneChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            toneChannel.setSound(Uri.parse("android.resource://" + getPackageName()
                + "/raw/notify_" + tone), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            nm.createNotificationChannel(toneChannel);
        }
    }

    /**
     * Opens the app at the given hash; callers pass 100 plus the chat id as the request code, so
     * each chat gets its own content intent.
     */
    static PendingIntent chatContentIntent(Context context, String hash, int code) {
        return NotificationService.contentIntent(context, hash, code);
    }

    void handleCallEvent(JSONObject event) {
        synchronized (lock) {
            userId = prefs.getLong("user", 0);
            if (userId <= 0 || !prefs.getBoolean("enabled", true)) return;
            showIncomingCall(event);
        }
    }

    void handleMessageEvent(JSONObject event) {
        synchronized (lock) {
            userId = prefs.getLong("user", 0);
            if (userId <= 0 || !prefs.getBoolean("enabled", true)) return;
            showMessage(event);
        }
    }

    /**
     * A null id cancels whatever is ringing; otherwise notification 2 is cancelled only when the
     * id matches the stored ringing call. In both cases the id is marked finished first.
     */
    void cancelRinging(String id) {
        synchronized (lock) {
            markCallFinished(id);
            if (id == null || id.equals(prefs.getString("ringing", ""))) {
                nm.cancel(2);
                prefs.edit().remove("ringing").apply();
            }
        }
    }

    private void showMessage(JSONObject msg) {
        // The user's own messages, and any message while the app is in the foreground, produce
        // nothing.
        if (msg.optLong("sender") == userId || NotificationService.appInForeground) return;
        if (msg.optBoolean("notification_muted", false)) return;
        long chatId = msg.optLong("chat_id");
        long messageId = msg.optLong("id");
        String seenKey = "seen_" + userId + "_" + chatId;
        // An id not above the last shown one for this chat counts as already shown, so a replayed
        // event does not notify twice.
        if (messageId <= prefs.getLong(seenKey, 0)) return;
        String text = msg.optString("text", "");
        // Empty text is replaced by a label chosen from the file name prefix, or from whether
        // file_id is null.
        if (text.isEmpty()) {
            if (msg.optString("file_name", "").startsWith("circle-")) text = "Видеокружок";
            else if (msg.optString("file_name", "").startsWith("voice-")) text = "Голосовое сообщение";
            else text = msg.isNull("file_id") ? "Новое сообщение" : "Вложение";
        }
        // Example: a 300-character text becomes its first 240 characters plus an ellipsis.
        if (text.length() > 240) text = text.substring(0, 240) + "…";
        boolean silent = false;
        // media_options is itself a JSON string; if it cannot be parsed, silent stays false.
        try { silent = new JSONObject(msg.optString("media_options", "{}")).optBoolean("silent", false); } catch (Exception ignored) {}
        String sound = msg.optString("notification_sound", "default");
        // Example: silent false with sound soft gives messages_soft; sound none or silent true
        // gives messages_silent; any other sound value falls back to messages.
        String channel = silent || sound.equals("none") ? "messages_silent"
            : sound.equals("soft") || sound.equals("bright") ? "messages_" + sound : "messages";
        Notification.Builder b = new Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(msg.optString("sender_name", "ЯВМАКС"))
            .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(chatContentIntent(this, "#chat=" + chatId, 100 + (int) chatId))
            .setAutoCancel(true).setNumber(1);
        MessageNotifications.addMessageActions(this, b, userId, chatId, messageId,
            msg.optBoolean("notification_can_reply", true), msg.optString("sender_name", "ЯВМАКС"));
        Notification n = b.build();
        try {
            NotificationChannel channelState = nm.getNotificationChannel(channel);
            // Music is ducked only when the channel, with the user's current settings, makes a
            // sound and has at least default importance.
            if (channelState != null && channelState.getSound() != null && channelState.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT) MusicService.duckOrPause(false);
            // This is the same id as MessageNotifications.notificationId, so a newer message
            // replaces the chat's notification and a read action can cancel it.
            nm.notify(10000 + (int) (chatId % 1000000000L), n);
            // The seen id is saved only after notify succeeds; after a SecurityException the
            // message stays unseen.
            prefs.edit().putLong(seenKey, messageId).apply();
        } catch (SecurityException ignored) {}
    }

    private void showIncomingCall(JSONObject call) {
        String ringing = prefs.getString("ringing", ""); String id = call.optString("id");
        // A call that is no longer ringing, or is meant for someone else, ends any ringing for
        // that id.
        if (!call.optString("state").equals("ringing") || call.optLong("callee") != userId) { cancelRinging(id); return; }
        // finishedCalls stores an expiry time for each call id; an expiry still in the future
        // means the call ended recently and must not ring again.
        if (loadFinishedCalls().optLong(id) > System.currentTimeMillis() || id.equals(ringing) || NotificationService.appInForeground) return;
        // A call rings until 45 seconds after it was created: one created 10 seconds ago gets a
        // 35000 ms timeout, and an older call is skipped.
        long timeout = call.optLong("created") + 45000 - System.currentTimeMillis(); if (timeout <= 0) return;
        MusicService.duckOrPause(true);
        JSONObject peer = call.optJSONObject("peer"); String name = peer == null ? "ЯВМАКС" : peer.optString("name", "ЯВМАКС");
        PendingIntent declineIntent = PendingIntent.getBroadcast(this, 20, new Intent(this, NotificationActions.class).setAction("decline").putExtra("callId", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = IncomingCallActivity.createIncomingPendingIntent(this, id, true);
        PendingIntent full = IncomingCallActivity.createIncomingPendingIntent(this, id, false);
        Notification.Builder b = new Notification.Builder(this, "calls").setSmallIcon(R.drawable.ic_notification).setContentTitle(name)
            .setContentText(call.optString("kind").equals("video") ? "Входящий видеозвонок" : "Входящий звонок")
            .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(full)
            .setOngoing(true).setTimeoutAfter(timeout)
            .setOnlyAlertOnce(false);
        // API 31 and later use the system call style with decline and answer buttons; older
        // versions add two plain actions instead.
        if (Build.VERSION.SDK_INT >= 31) b.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder().setName(name).setImportant(true).build(), declineIntent, open).setIsVideo(call.optString("kind").equals("video")));
        else b.addAction(new Notification.Action.Builder(null, "Отклонить", declineIntent).build()).addAction(new Notification.Action.Builder(null, "Ответить", open).build());
        // From API 34, full-screen intents need the user's permission, which
        // canUseFullScreenIntent checks.
        if (Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()) b.setFullScreenIntent(full, true);
        Notification n = b.build();
        // Makes the sound repeat until the notification is cancelled or times out.
        n.flags |= Notification.FLAG_INSISTENT;
        try {
            // commit writes synchronously, so the ringing details are stored before the
            // notification appears; if notify throws a SecurityException, the ringing id is
            // removed again.
            prefs.edit().putString("ringing", id).putString("ringingName", name).putString("ringingKind", call.optString("kind", "audio")).putLong("ringingUser", userId).putLong("ringingExpires", call.optLong("created") + 45000).commit();
            nm.notify(2, n);
        } catch (SecurityException ignored) { prefs.edit().remove("ringing").apply(); }
    }

    /**
     * Missing or unparsable data gives an empty map.
     */
    private JSONObject loadFinishedCalls() { try { return new JSONObject(prefs.getString("finishedCalls", "{}")); } catch (Exception ignored) { return new JSONObject(); } }

    /**
     * Records the id with an expiry two minutes ahead. Expired entries are removed first, then the
     * entries with the smallest expiries until fewer than 32 remain, so at most 32 are left after
     * the new id is added.
     */
    private void markCallFinished(String id) {
        if (id == null || id.isEmpty()) return;
        JSONObject finished = loadFinishedCalls(); long now = System.currentTimeMillis();
        // Collect expired entries first; removing while iterating the keys is not allowed.
        ArrayList<String> expired = new ArrayList<>();
        for (Iterator<String> it = finished.keys(); it.hasNext();) {
            String key = it.next(); if (finished.optLong(key) <= now) expired.add(key);
        }
        for (String key : expired) finished.remove(key);
        while (finished.length() >= 32) {
            String oldest = null; long oldestAt = Long.MAX_VALUE;
            for (Iterator<String> it = finished.keys(); it.hasNext();) {
                String key = it.next(); long at = finished.optLong(key);
                if (at < oldestAt) { oldestAt = at; oldest = key; }
            }
            if (oldest == null) break;
            finished.remove(oldest);
        }
        long until = now + 120_000;
        try {
            finished.put(id, until);
            prefs.edit().putString("finishedCalls", finished.toString()).apply();
        } catch (Exception ignored) {}
    }
}
