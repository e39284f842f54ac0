/*
 * Checks that a push token is registered on the server under the signed-in user and that logout
 * removes the device. Both go through the session cookie stored in the notifications preferences.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class PushTest extends AppHost {
  @Test
  public void tokenRegistersUnderCookieAndLogoutDeletesDevice() throws Exception {
    long me = server.addUser("Анна");
    SharedPreferences prefs = app.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    prefs.edit().putString("cookie", server.login(me)).apply();
    // Without Google Play services the token fetch fails quietly and nothing is registered.
    PushRegistrar.refreshToken(app);
    PushRegistrar.registerToken(app, "token-1");
    // Registration stores an installation id and a server device record under it; both are awaited
    // because they arrive in the background.
    await(() -> !prefs.getString("installation", "").isEmpty()
        && server.device(prefs.getString("installation", "")) != null);
    String installation = prefs.getString("installation", "");
    assertEquals(me, server.device(installation).getLong("user"));
    assertEquals("token-1", server.device(installation).getString("token"));
    // The preferences also end up holding the registered user's id.
    await(() -> prefs.getLong("user", 0) == me);

    // Logout clears the cookie at once, while the device's removal reaches the server later.
    PushRegistrar.logout(app);
    assertEquals("", prefs.getString("cookie", ""));
    await(() -> server.device(installation) == null);
  }
}
