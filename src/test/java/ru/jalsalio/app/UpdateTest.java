/*
 * Tests the self-update path with real signed APKs. The path runs from the manifest check, through
 * the DownloadManager download and the hash and signature checks, to the ready notification, the
 * install prompt, and UpdateProvider serving the file to the installer. Releases are built and
 * signed at run time with aapt, keytool and jarsigner, so these tools and the framework resource
 * APK must be present. The update job is run by hand: one run starts a download, and a run after
 * it ends verifies the file and posts the notification.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppHost {
  /**
   * One keystore per test instance, so every release built in a test is signed by the same key.
   */
  private File keys;

  private File signedRelease() throws Exception {
    return signedRelease(2);
  }

  /**
   * A release of the app itself at the given major version, built with aapt and signed with
   * jarsigner by a key made for the test; the installed app carries that key's certificate, and
   * the stand-in publishes it.
   */
  private File signedRelease(int version) throws Exception {
    File dir = Files.createTempDirectory("release").toFile();
    File apk = new File(dir, "jalsalio-" + version + ".apk");
    // keytool and jarsigner are taken from the JDK running the tests.
    String bin = System.getProperty("java.home") + "/bin/";
    // The version code and name are replaced with the requested version: 3 gives code 3 and name
    // 3.0.
    run("aapt", "package", "-f", "--version-code", "" + version, "--version-name", version + ".0", "--replace-version",
        "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
    // The key is made only once; releases built after it reuse it, so the installed certificate
    // still matches them.
    if (keys == null) {
      keys = new File(dir, "release.p12");
      run(bin + "keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
          "-storepass", "release", "-alias", "release", "-keyalg", "RSA", "-dname", "CN=Release", "-validity", "2");
    }
    run(bin + "jarsigner", "-keystore", keys.getPath(), "-storepass", "release", apk.getPath(), "release");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keys)) {
      store.load(input, "release".toCharArray());
    }
    // The installed package is given the release key's certificate, so comparing its signature
    // with the downloaded APK can succeed.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature(store.getCertificate("release").getEncoded())};
    server.publishRelease(apk, "ru.jalsalio.app", version, version + ".0");
    return apk;
  }

  private static void run(String... command) throws Exception {
    // Merging stderr into stdout lets one read drain all output, and reading before waitFor keeps
    // a full pipe from stalling the tool.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    // A tool that exits non-zero fails the test with its command line and output.
    if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + ": " + output);
  }

  /** UpdateJob as the system runs it, until it reports itself finished. */
  private void runUpdateJob() throws Exception {
    ServiceController<UpdateJob> job = Robolectric.buildService(UpdateJob.class).create();
    // The parameters are built by hand with job id 40815; the other fields stay null or false.
    job.get().onStartJob(new JobParameters(null, null, 40815, null, null, null, 0, false, false, false, null, null, null));
    // The outcome is known only once the job calls jobFinished, which the shadow records.
    await(() -> shadowOf(job.get()).getIsJobFinished());
    job.destroy();
  }

  private void awaitDownloadDone() throws Exception {
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    await(() -> {
      try (Cursor cursor = manager.query(new DownloadManager.Query())) {
        // Done means a first download row exists and its status is no longer running.
        return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            != DownloadManager.STATUS_RUNNING;
      }
    });
  }

  @Test
  public void manualCheckFetchesManifestAndDownloadsRelease() throws Exception {
    signedRelease();
    String[] message = {null};
    // The callback receives the text shown to the user, here that the update is downloading in the
    // background or waiting for Wi-Fi.
    UpdateChecker.checkForUpdates(app, true, text -> message[0] = text);
    assertEquals("Обновление скачивается в фоне или ожидает Wi-Fi", message[0]);
    // A pending download is recorded in the update preferences.
    assertFalse(UpdateChecker.getPrefs(app).getString("pending", "").isEmpty());
    await(() -> server.requests.contains("GET updates.example /android/releases/jalsalio-2.apk"));
  }

  @Test
  public void jobDownloadsVerifiesOffersAndProviderServesRelease() throws Exception {
    File apk = signedRelease();
    // Notification permission is granted so that the ready notification can be posted.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The first run starts the download; after it ends, the second run verifies the file and posts
    // the ready notification.
    runUpdateJob();
    awaitDownloadDone();
    runUpdateJob();
    Notification ready = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40817);
    assertEquals("Обновить до версии 2.0?", ready.extras.getString(Notification.EXTRA_TITLE));
    byte[] release = Files.readAllBytes(apk.toPath());
    // The verified APK is kept in the cache as update.apk, byte for byte the release.
    assertArrayEquals(release, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));

    // The user taps the notification: the app asks, and the installer reads the APK through the provider.
    Robolectric.buildActivity(MainActivity.class, shadowOf(ready.contentIntent).getSavedIntent()).setup();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Обновить до версии 2.0?", shadowOf(prompt).getTitle());
    // The provider serves update.apk with the release's size and bytes, and returns a null cursor
    // for any other name.
    Robolectric.setupContentProvider(UpdateProvider.class, "ru.jalsalio.app.updates");
    Uri uri = Uri.parse("content://ru.jalsalio.app.updates/update.apk");
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals(release.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream input = app.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(release, input.readAllBytes());
    }
    assertNull(app.getContentResolver().query(Uri.parse("content://ru.jalsalio.app.updates/other.apk"),
        null, null, null, null));

    // A newer release is announced as the event stream announces it: 2.0 gives way to 3.0.
    File next = signedRelease(3);
    // Announcing version 3 replaces the pending 2.0 release; the next run offers 3.0 and
    // overwrites update.apk.
    UpdateChecker.checkPendingVersion(app, 3);
    awaitDownloadDone();
    runUpdateJob();
    ready = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40817);
    assertEquals("Обновить до версии 3.0?", ready.extras.getString(Notification.EXTRA_TITLE));
    assertArrayEquals(Files.readAllBytes(next.toPath()),
        Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
  }

  @Test
  public void changedOrForeignReleaseIsRefusedAndNotKept() throws Exception {
    File apk = signedRelease();
    byte[] release = Files.readAllBytes(apk.toPath());
    byte[] changed = release.clone();
    // Flipping one bit in the middle changes the hash but not the size, so only the checksum check
    // can catch it.
    changed[changed.length / 2] ^= 1;
    // The file is altered after it was published.
    Files.write(apk.toPath(), changed);
    runUpdateJob();
    awaitDownloadDone();
    // The check throws with the checksum message, and the rejected file is not left in the cache.
    SecurityException refused = assertThrows(SecurityException.class, () -> UpdateChecker.processPendingDownload(app));
    assertEquals("Неверная контрольная сумма APK", refused.getMessage());
    assertFalse(new File(app.getCacheDir(), "update.apk").exists());

    // The same release intact, while the installed app is signed by another key.
    Files.write(apk.toPath(), release);
    // These three bytes are not the release key's certificate, so the signature check fails even
    // on an intact file.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
    runUpdateJob();
    awaitDownloadDone();
    refused = assertThrows(SecurityException.class, () -> UpdateChecker.processPendingDownload(app));
    assertEquals("Подпись APK не совпадает", refused.getMessage());
    assertFalse(new File(app.getCacheDir(), "update.apk").exists());
  }
}
