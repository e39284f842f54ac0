package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppHost {
  private File release() throws Exception {
    File apk = new File(app.getFilesDir(), "jalsalio-2.apk");
    Files.write(apk.toPath(), new byte[] {0x50, 0x4b, 3, 4, 1, 2, 3, 4, 5, 6});
    server.publishRelease(apk, "ru.jalsalio.app", 2, "2.0");
    return apk;
  }

  @Test
  public void manualCheckFetchesManifestAndDownloadsRelease() throws Exception {
    release();
    String[] message = {null};
    UpdateChecker.checkForUpdates(app, true, text -> message[0] = text);
    assertEquals("Обновление скачивается в фоне или ожидает Wi-Fi", message[0]);
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    assertEquals("https://updates.example/android/releases/jalsalio-2.apk",
        shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    assertFalse(UpdateChecker.getPrefs(app).getString("pending", "").isEmpty());
  }

  @Test
  public void readyUpdatePromptsAndProviderServesTheApk() throws Exception {
    File apk = release();
    JSONObject manifest = new JSONObject(new String(new java.net.URL(
        "https://updates.example/android/update.json").openStream().readAllBytes(), "UTF-8"));
    Files.copy(apk.toPath(), new File(app.getCacheDir(), "update.apk").toPath());
    UpdateChecker.getPrefs(app).edit().putString("ready", manifest.toString()).commit();

    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(app, MainActivity.class).putExtra("updateReady", true)).setup().get();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Обновить до версии 2.0?", shadowOf(prompt).getTitle());

    Robolectric.setupContentProvider(UpdateProvider.class, "ru.jalsalio.app.updates");
    Uri uri = Uri.parse("content://ru.jalsalio.app.updates/update.apk");
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals(apk.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream input = app.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
    }
    assertNull(app.getContentResolver().query(Uri.parse("content://ru.jalsalio.app.updates/other.apk"),
        null, null, null, null));
  }
}
