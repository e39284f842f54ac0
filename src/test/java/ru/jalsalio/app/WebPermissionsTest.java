/*
 * Tests how MainActivity's WebChromeClient and download listener handle page requests for camera
 * and microphone, geolocation, file picking and downloads. Requests from another origin are turned
 * down. For the app origin, the activity first asks for any missing Android permission. When the
 * result comes back through onRequestPermissionsResult, the page gets only what Android granted.
 * Downloads are filtered by origin before anything reaches DownloadManager.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;

public class WebPermissionsTest extends AppHost {
  /**
   * A PermissionRequest with a fixed origin that always asks for audio and video capture,
   * recording what it is granted or whether it is denied.
   */
  static final class Request extends PermissionRequest {
    final String origin;
    String[] granted;
    boolean denied;

    Request(String origin) { this.origin = origin; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() {
      return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
    }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test
  public void mediaRequestGetsOnlyWhatAndroidGranted() {
    MainActivity activity = launch().get();
    WebChromeClient chrome = web(activity).getWebChromeClient();
    Request foreign = new Request("https://other.example/");
    chrome.onPermissionRequest(foreign);
    // Another origin is denied outright.
    assertTrue(foreign.denied);

    // With audio already granted, only the camera is asked for.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Request call = new Request("https://messenger.example/");
    chrome.onPermissionRequest(call);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The camera is denied with -1, so the page is granted audio capture alone.
    activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, call.granted);
  }

  @Test
  public void geolocationFollowsCoarseLocationPermission() {
    MainActivity activity = launch().get();
    // Each flag starts opposite to its expected outcome, so the assertions prove the callback
    // actually ran.
    boolean[] allowed = {false, true};
    web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://messenger.example/",
        (origin, allow, retain) -> allowed[0] = allow);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Result 0 is PERMISSION_GRANTED, after which the pending app-origin prompt is allowed.
    activity.onRequestPermissionsResult(105, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
    assertTrue(allowed[0]);
    // Another origin is refused at once.
    web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/",
        (origin, allow, retain) -> allowed[1] = allow);
    assertFalse(allowed[1]);
  }

  @Test
  public void fileChooserReturnsPickedFilesOnce() {
    MainActivity activity = launch().get();
    Uri[][] picked = {null};
    ValueCallback<Uri[]> callback = value -> picked[0] = value;
    web(activity).getWebChromeClient().onShowFileChooser(activity.webView, callback,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {"application/pdf"}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return null; }
        });
    // The picker is an ACTION_OPEN_DOCUMENT intent started for a result.
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
    // The result under request code 100 carries the picked URI to the page's callback.
    activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
    assertEquals("content://docs/1", picked[0][0].toString());
    // The callback is cleared after use, so a later result cannot answer the page twice.
    assertNull(activity.fileCallback);
  }

  @Test
  public void downloadFromAppOriginIsEnqueuedWithSession() throws Exception {
    MainActivity activity = launch().get();
    // A download from another origin is dropped.
    web(activity).getDownloadListener().onDownloadStart("https://other.example/a.pdf", "UA", null, "application/pdf", 1);
    // The app origin's file is enqueued once, even with a slash in its suggested name, and its
    // request reaches the server.
    web(activity).getDownloadListener().onDownloadStart("https://messenger.example/files/a/b.pdf", "UA",
        "attachment; filename=\"a/b.pdf\"", "application/pdf", 1);
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    try (Cursor downloads = manager.query(new DownloadManager.Query())) {
      assertEquals(1, downloads.getCount());
    }
    await(() -> server.requests.contains("GET messenger.example /files/a/b.pdf"));
  }
}
