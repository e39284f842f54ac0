package ru.jalsalio.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class PushTest extends AppHost {
  @Test
  public void tokenFetchFailsQuietlyWithoutPlayServices() {
    long me = server.addUser("Анна");
    app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
        .putString("cookie", server.login(me)).apply();
    PushRegistrar.refreshToken(app);
  }
}
