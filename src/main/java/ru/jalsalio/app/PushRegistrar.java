/*
 * Keeps this device's push token registered with the push server for the current cookie and
 * removes it on logout, with all state in the "notifications" preferences. refreshToken throttles
 * and fetches the token, and registerToken decides whether registration is due, confirms the user
 * through api/me and posts the device. logout clears the session and queues a DELETE. Every
 * request runs on one single-thread executor, so they go out one at a time in submission order.
 */
package ru.jalsalio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PushRegistrar {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Time of the last accepted refreshToken call, guarded by the class monitor that static
     * synchronized refreshToken also holds.
     */
    private static long lastTokenRefreshTime;

    static void logout(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = getPreferences(app);
        // Read before the keys are removed so the DELETE still carries the old session; the
        // installation id is kept.
        String cookie = prefs.getString("cookie", "");
        String id = prefs.getString("installation", "");
        synchronized (AppNotifier.lock) {
            prefs.edit().remove("cookie").remove("registeredCookie").remove("registeredToken")
                    .remove("registeredAt").remove("user").remove("ringing").apply();
            new AppNotifier(app).cancelRinging(null);
        }
        // Resetting the throttle lets refreshToken after the next login proceed without waiting
        // out 30 seconds.
        synchronized (PushRegistrar.class) { lastTokenRefreshTime = 0; }
        if (cookie.isEmpty() || id.isEmpty()) return;
        executor.execute(() -> {
            try { request(cookie, "api/push/devices/" + id, "DELETE", null); } catch (Exception ignored) {}
        });
    }

    static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    }

    static JSONObject request(String cookie, String path, String method, JSONObject body) throws IOException, JSONException {
        AppGuard.requireUnprotected();
        HttpURLConnection connection =
                (HttpURLConnection) new URL("https://push-api-server.example/" + path).openConnection();
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(4_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("X-Requested-With", "ya-vmaks");
        connection.setRequestProperty("Origin", "https://push-api-server.example");
        connection.setRequestProperty("User-Agent", "JalsaLioAndroid/push");
        try {
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body.toString().getBytes("UTF-8"));
                }
            }
            if (connection.getResponseCode() != 200) throw new IOException("Push request failed");
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = inputStream.read(buffer)) != -1; ) {
                    // Checked before each write, so the body never exceeds 256 KiB (262,144
                    // bytes).
                    if (output.size() + count > 256 * 1024) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                String text = output.toString("UTF-8");
                // A literal null body gives a null result, which registerToken treats as no user.
                return text.equals("null") ? null : new JSONObject(text);
            }
        } finally {
            connection.disconnect();
        }
    }

    static synchronized void refreshToken(Context ctx) {
        if (!AppGuard.checkDebugger()) return;
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = getPreferences(app);
        if (!prefs.getBoolean("enabled", true) || prefs.getString("cookie", "").isEmpty()) return;
        long now = System.currentTimeMillis();
        // At most one token fetch per 30 seconds: a call 20,000 ms after the last accepted one
        // returns here, and one after 31,000 ms goes ahead.
        if (now - lastTokenRefreshTime < 30_000) return;
        lastTokenRefreshTime = now;
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> registerToken(app, token));
    }

    /** Регистрация под актуальной cookie; настройки синхронизированы с выясненным пользователем. */
    static void registerToken(Context ctx, String token) {
        if (!AppGuard.checkDebugger()) return;
        SharedPreferences prefs = getPreferences(ctx.getApplicationContext());
        // Stored before the checks below, so the token is kept even while signed out or disabled.
        prefs.edit().putString("fcmToken", token).apply();
        executor.execute(() -> {
            try {
                String cookie = prefs.getString("cookie", "");
                if (cookie.isEmpty() || !prefs.getBoolean("enabled", true)) return;
                // Skips the network when this token was registered under this cookie less than
                // 3,600,000 ms ago: at 59 minutes it returns, and at 61 it registers again.
                if (token.equals(prefs.getString("registeredToken", ""))
                        && cookie.equals(prefs.getString("registeredCookie", ""))
                        && System.currentTimeMillis() - prefs.getLong("registeredAt", 0) < 3_600_000) {
                    return;
                }
                String id = prefs.getString("installation", "");
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("installation", id).apply();
                }
                JSONObject user = request(cookie, "api/me", "GET", null);
                // Re-read after the network call, since a logout or disabling may have happened
                // meanwhile.
                if (user == null || !cookie.equals(prefs.getString("cookie", "")) || !prefs.getBoolean("enabled", true)) return;
                request(cookie, "api/push/devices", "POST",
                        new JSONObject().put("installationId", id).put("token", token));
                synchronized (AppNotifier.lock) {
                    // Checked once more under the lock logout holds while clearing keys, so the
                    // two cannot interleave.
                    if (!cookie.equals(prefs.getString("cookie", "")) || !prefs.getBoolean("enabled", true)) return;
                    SharedPreferences.Editor editor = prefs.edit()
                            .putLong("user", user.getLong("id"))
                            .putString("registeredToken", token)
                            .putString("registeredCookie", cookie)
                            .putLong("registeredAt", System.currentTimeMillis());
                    // The editor is not applied yet, so this reads the previously stored user; a
                    // new account resets cursor to -1 and drops ringing.
                    if (prefs.getLong("user", 0) != user.getLong("id")) {
                        editor.putLong("cursor", -1).remove("ringing");
                    }
                    editor.apply();
                }
            } catch (Exception ignored) {
            }
        });
    }
}
