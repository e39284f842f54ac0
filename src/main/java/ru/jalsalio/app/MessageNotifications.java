/*
 * Builds the reply and mark-as-read buttons on message notifications and carries them out when
 * they are tapped. addMessageActions attaches broadcast PendingIntents made by createActionIntent,
 * each carrying owner, chat, message, title and a fresh UUID client id. handleNotificationAction
 * later checks those extras against the stored session, sends the reply and read requests, and on
 * failure posts a status notification whose own button feeds back into the same handler. Status
 * notifications reuse the chat's notification id with an "action-" tag, so they sit beside the
 * chat notification. The static in-flight set and AppNotifier.lock are shared by every thread
 * handling taps or message events.
 */
package ru.jalsalio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

abstract class MessageNotifications {
    // Client ids of actions currently being handled, so repeated taps are ignored.
    private static final Set<String> inFlightIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * The app counts as locked when either a PIN or a biometric entry exists in the "app-lock"
     * preferences; while locked, buttons open the app instead of acting in the background.
     */
    static boolean isAppLocked(Context context) {
        SharedPreferences lock = context.getSharedPreferences("app-lock", Context.MODE_PRIVATE);
        return lock.contains("pin") || lock.contains("bio");
    }

    /**
     * Matches exactly the three actions that addMessageActions and postStatusNotification put on
     * their intents.
     */
    static boolean isMessageAction(String action) {
        return "message-reply".equals(action) || "message-read".equals(action)
            || "message-retry".equals(action);
    }

    /**
     * Maps a chat id to an int notification id above 10000: chat 42 gives 10042, and chat
     * 1234567890123 gives 567890123 + 10000 = 567900123. AppNotifier posts chat notifications with
     * the same formula, so a cancel here reaches them.
     */
    static int notificationId(long chat) {
        return 10000 + (int) (chat % 1000000000L);
    }

    static void addMessageActions(Context c, Notification.Builder notification, long owner, long chat,
        long message, boolean canReply, String title) {
        PendingIntent open = AppNotifier.chatContentIntent(
            c, "#chat=" + chat, 100 + (int) chat);
        // Every button of one notification shares this client id; it is sent to the server with
        // the reply and also tags the status notification.
        Intent base = new Intent()
            .putExtra("owner", owner).putExtra("chat", chat).putExtra("message", message)
            .putExtra("title", title).putExtra("clientId", UUID.randomUUID().toString());
        if (canReply) {
            // When the app is locked, the reply button only opens the chat and gets no inline
            // input field.
            Notification.Action.Builder builder = new Notification.Action.Builder(
                null, "Ответить", isAppLocked(c) ? open : createActionIntent(
                    c, new Intent(base).setAction("message-reply"), true));
            if (!isAppLocked(c)) {
                RemoteInput input = new RemoteInput.Builder("reply").setLabel("Написать ответ…").build();
                builder.addRemoteInput(input);
            }
            if (Build.VERSION.SDK_INT >= 28) {
                builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
            }
            // On Android 12 and later the system asks for a device unlock before it fires the
            // action.
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setAuthenticationRequired(true);
            }
            notification.addAction(builder.build());
        }
        Notification.Action.Builder readBuilder = new Notification.Action.Builder(
            null, "Прочитано", isAppLocked(c) ? open : createActionIntent(
                c, new Intent(base).setAction("message-read"), false));
        if (Build.VERSION.SDK_INT >= 28) {
            readBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            readBuilder.setAuthenticationRequired(true);
        }
        notification.addAction(readBuilder.build());
    }

    /**
     * Reply intents must be mutable so the system can add the typed RemoteInput text; below API 31
     * leaving out both flags means mutable, while read intents are always immutable.
     */
    static PendingIntent createActionIntent(Context context, Intent intent, boolean mutable) {
        intent.setClass(context, NotificationActions.class);
        // Unique data per message and action keeps the pending intents apart.
        intent.setData(Uri.parse("jalsalio-action://message/" + intent.getLongExtra("owner", 0)
            + "/" + intent.getLongExtra("chat", 0) + "/" + intent.getLongExtra("message", 0)
            + "/" + intent.getAction()));
        // Example: a reply on API 31 or later gets FLAG_UPDATE_CURRENT | FLAG_MUTABLE, on API 30
        // only FLAG_UPDATE_CURRENT; a read button always gets FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (mutable ? (Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_MUTABLE : 0) : PendingIntent.FLAG_IMMUTABLE);
        // The request code is always 0; with owner 5, chat 7 and message 9, a read button carries
        // data ending in /message/5/7/9/message-read.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * A session matches only while notifications stay enabled (default true), the stored user
     * equals the action's owner and the stored cookie is unchanged. The handler checks again after
     * each request because these preferences can change while a request runs.
     */
    private static boolean isSessionValid(SharedPreferences preferences, long owner,
        String cookie) {
        return preferences.getBoolean("enabled", true)
            && preferences.getLong("user", 0) == owner
            && cookie.equals(preferences.getString("cookie", ""));
    }

    /**
     * Posts on the silent channel under the tag "action-" plus the client id. When locked, it
     * shows the unlock prompt and no button. A reply not yet sent gets a retry button with action
     * message-retry. Otherwise the button repeats message-read and carries sent, so a later tap
     * does not post the reply again.
     */
    private static void postStatusNotification(Context context, Intent source, String text,
        boolean sent, boolean locked) {
        long chat = source.getLongExtra("chat", 0);
        String clientId = source.getStringExtra("clientId");
        boolean canRetry = text != null && !sent;
        String message = locked
            ? "Разблокируйте ЯВМАКС, чтобы продолжить."
            : (canRetry ? "Ответ сохранён. Если отправка не завершится, нажмите «Повторить»."
            : (sent ? "Ответ отправлен. Не удалось отметить прочитанным."
            : "Не удалось отметить прочитанным."));
        Notification.Builder notification = new Notification.Builder(context, "messages_silent")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(source.getStringExtra("title"))
            .setContentText(message)
            .setStyle(new Notification.BigTextStyle().bigText(message))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setContentIntent(AppNotifier.chatContentIntent(context, "#chat=" + chat, 100 + (int) chat))
            .setAutoCancel(true);
        if (text != null) {
            // Keeps the typed reply visible in the notification while it is sending or after it
            // fails.
            notification.setRemoteInputHistory(new CharSequence[] { text });
        }
        if (!locked) {
            // Copies owner, chat, message, title and client id from the source, so the retry keeps
            // the same in-flight guard and the same status tag.
            Intent follow = new Intent(source).setAction(canRetry ? "message-retry" : "message-read")
                .putExtra("text", text).putExtra("sent", sent);
            Notification.Action.Builder retry = new Notification.Action.Builder(
                null, canRetry ? "Повторить" : "Прочитано",
                createActionIntent(context, follow, false));
            if (Build.VERSION.SDK_INT >= 31) {
                retry.setAuthenticationRequired(true);
            }
            notification.addAction(retry.build());
        }
        // A SecurityException from notify is dropped, and the caller carries on.
        try {
            context.getSystemService(NotificationManager.class).notify(
                "action-" + clientId, notificationId(chat), notification.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * POSTs the JSON body with the session cookie. Any status outside 200–299 throws IOException,
     * and that includes redirects because they are not followed. Connecting and reading each time
     * out after 2 seconds.
     */
    private static void sendApiRequest(String path, JSONObject body, String cookie)
        throws IOException {
        URL url = new URL("https://messenger.example/api/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("X-Requested-With", "ya-vmaks");
            connection.setRequestProperty("Origin", "https://messenger.example");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Notification action failed");
            }
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Runs when an action broadcast arrives. The extras must hold positive ids and a 36-character
     * client id made of lowercase hex digits and dashes, the form that UUID.toString produces.
     */
    static void handleNotificationAction(Context context, Intent intent) {
        long owner = intent.getLongExtra("owner", 0);
        long chat = intent.getLongExtra("chat", 0);
        long message = intent.getLongExtra("message", 0);
        String clientId = intent.getStringExtra("clientId");
        if (owner <= 0 || chat <= 0 || message <= 0 || clientId == null
            || !clientId.matches("[a-f0-9-]{36}")) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        String cookie = preferences.getString("cookie", "");
        // An empty cookie, a session for another user, or a client id already in flight ends the
        // call silently; add returns false for a second tap on the same notification, which drops
        // it.
        if (cookie.isEmpty() || !isSessionValid(preferences, owner, cookie)
            || !inFlightIds.add(clientId)) {
            return;
        }
        String pendingText = intent.getStringExtra("text");
        boolean pendingSent = intent.getBooleanExtra("sent", false);
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // A reply reads the RemoteInput field "reply"; a retry takes the text saved on the status
        // notification's intent; a read has neither, so text stays null.
        String text = "message-reply".equals(intent.getAction())
            ? (results == null ? null : String.valueOf(results.getCharSequence("reply", "")))
            : pendingText;
        if (text != null) {
            text = text.trim();
        }
        // Read actions never post a message; a retry whose sent flag is already true goes straight
        // to marking the chat read.
        boolean postReply = !"message-read".equals(intent.getAction()) && !pendingSent;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean sent = pendingSent;
        try {
            try {
                // A return here still reaches the outer finally, which frees the client id.
                if (isAppLocked(context)) {
                    postStatusNotification(context, intent, null, false, true);
                    return;
                }
                if (postReply) {
                    // If the text is empty or longer than 8000 characters after trimming, nothing
                    // is sent and no status notification is shown.
                    if (text == null || text.isEmpty() || text.length() > 8000) {
                        return;
                    }
                    // Posted before sending so that a retry button exists even if the request
                    // never returns; a later success cancels it.
                    postStatusNotification(context, intent, text, false, false);
                    sendApiRequest("chats/" + chat + "/messages", new JSONObject()
                        .put("ownerId", owner).put("clientId", clientId).put("text", text), cookie);
                    // Set before the read request so that a failing read offers only another read,
                    // not a second send.
                    sent = true;
                }
                if (!isSessionValid(preferences, owner, cookie)) {
                    return;
                }
                sendApiRequest("chats/" + chat + "/read", new JSONObject()
                    .put("ownerId", owner).put("messageId", message), cookie);
                // Takes the same lock as AppNotifier's event handling, so a new message
                // notification cannot be posted between the session check and the cancels.
                synchronized (AppNotifier.lock) {
                    if (isSessionValid(preferences, owner, cookie)) {
                        manager.cancel("action-" + clientId, notificationId(chat));
                        // The chat notification is removed only when the last shown message id is
                        // not newer than the one read: seen 12 and read 12 cancels it, while seen
                        // 15 and read 12 keeps the newer notification.
                        if (preferences.getLong("seen_" + owner + "_" + chat, 0) <= message) {
                            manager.cancel(notificationId(chat));
                        }
                    }
                }
                return;
            } catch (Exception failure) {
                // A request failed: show a notification offering a retry or another read attempt.
            }
            // Reached only when a request or the JSON building threw; postStatusNotification then
            // uses text and sent to choose between a retry button and a read button.
            if (isSessionValid(preferences, owner, cookie)) {
                postStatusNotification(context, intent, text, sent, false);
            }
        } finally {
            // Always frees the client id so a later tap can run again, and removes the status
            // notification if the session ended in the meantime.
            inFlightIds.remove(clientId);
            if (!isSessionValid(preferences, owner, cookie)) {
                manager.cancel("action-" + clientId, notificationId(chat));
            }
        }
    }
}
