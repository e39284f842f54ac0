/*
 * Passes text and files shared to the app from other apps to the page. acceptShare keeps one
 * pending share with a fresh id; notifyPageReady announces it once to each app-origin page with a
 * window event. When the page asks for it at /android/incoming-share?id=<id>, handleRequest reads
 * the files on a background thread and postResult sends them to the page, after which the share is
 * cleared. A generation counter, bumped by invalidate on every navigation, is captured by each
 * asynchronous step, so deliveries meant for an earlier page are dropped.
 */
package ru.jalsalio.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class IncomingShareHandler {
  /** At most this many files are read from one share. */
  private static final int MAX_FILES = 10;
  /** All files of one share together stay under this many bytes. */
  private static final long MAX_BYTES = 25L * 1024 * 1024;
  private final MainActivity activity;
  private final WebView webView;
  /**
   * Volatile because the reader thread compares its captured value against it.
   */
  private volatile long generation = 0;
  /** Null while no share is pending. */
  private String shareId = null;
  private String text = "";
  private String subject = "";
  private ArrayList<Uri> files = new ArrayList<>();
  /** Set once the current page has heard of the pending share. */
  private boolean announced = false;

  IncomingShareHandler(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  /** Takes ACTION_SEND and ACTION_SEND_MULTIPLE as the one pending share; other intents give false. */
  @SuppressWarnings("deprecation")
  boolean acceptShare(Intent intent) {
    if (intent == null) return false;
    var action = intent.getAction();
    var streams = new ArrayList<Uri>();
    if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (list != null) streams.addAll(list);
    } else if (Intent.ACTION_SEND.equals(action)) {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) streams.add(stream);
    } else {
      return false;
    }
    var sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    var sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    shareId = UUID.randomUUID().toString();
    text = sharedText == null ? "" : sharedText.toString();
    subject = sharedSubject == null ? "" : sharedSubject;
    files = streams;
    announced = false;
    return true;
  }

  /** Announces the pending share once to an app-origin page. */
  void notifyPageReady() {
    if (shareId == null || announced || !isActive()) return;
    announced = true;
    try {
      var names = new JSONArray();
      for (int index = 0; index < Math.min(files.size(), MAX_FILES); index++) {
        names.put(displayName(files.get(index)));
      }
      var payload = new JSONObject().put("id", shareId).put("text", text)
        .put("subject", subject).put("files", names);
      dispatch("jalsalio-incoming-share", payload);
    } catch (Exception ignored) {
    }
  }

  /** Each navigation lets the next page hear the share again and voids deliveries in flight. */
  void invalidate() {
    generation++;
    announced = false;
  }

  /** Reads the files of the share named by the id and posts them to the page. */
  void handleRequest(Uri uri) {
    var id = uri.getQueryParameter("id");
    if (shareId == null || !shareId.equals(id) || !isActive()) return;
    var generation = this.generation;
    var text = this.text;
    var subject = this.subject;
    var files = new ArrayList<>(this.files);
    new Thread(() -> {
      try {
        var array = new JSONArray();
        long total = 0;
        for (int index = 0; index < Math.min(files.size(), MAX_FILES); index++) {
          if (generation != this.generation) return;
          var file = files.get(index);
          var output = new ByteArrayOutputStream();
          try (InputStream input = activity.getContentResolver().openInputStream(file)) {
            if (input == null) throw new IllegalStateException();
            var buffer = new byte[32_768];
            for (int read; (read = input.read(buffer)) != -1; ) {
              total += read;
              // Going over the cap ends the whole delivery with error "size".
              if (total > MAX_BYTES) {
                postResult(generation, id, new JSONObject().put("id", id).put("error", "size"));
                return;
              }
              output.write(buffer, 0, read);
            }
          }
          var type = activity.getContentResolver().getType(file);
          array.put(new JSONObject()
            .put("name", displayName(file))
            .put("type", type == null ? "application/octet-stream" : type)
            .put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
        }
        postResult(generation, id, new JSONObject().put("id", id).put("text", text)
          .put("subject", subject).put("files", array));
      } catch (Exception exception) {
        try {
          postResult(generation, id, new JSONObject().put("id", id).put("error", "read"));
        } catch (Exception ignored) {
        }
      }
    }, "jalsalio-incoming-share").start();
  }

  /** Posted to the UI thread; the share is cleared once its files reach the page. */
  private void postResult(long generation, String id, JSONObject payload) {
    webView.post(() -> {
      if (generation != this.generation || !isActive()) return;
      dispatch("jalsalio-incoming-share-files", payload);
      if (id.equals(shareId)) {
        shareId = null;
        files = new ArrayList<>();
      }
    });
  }

  private void dispatch(String event, JSONObject payload) {
    // quote makes a JavaScript string literal; U+2028 and U+2029 are escaped as in
    // PhoneContactsBridge.
    var quoted = JSONObject.quote(payload.toString())
      .replace("\u2028", "\\u2028")
      .replace("\u2029", "\\u2029");
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + event
      + "',{detail:JSON.parse(" + quoted + ")}))", null);
  }

  /** The provider's display name, else the URI's last segment, else "file". */
  private String displayName(Uri file) {
    try (Cursor cursor = activity.getContentResolver().query(file,
      new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
    } catch (Exception ignored) {
    }
    var segment = file.getLastPathSegment();
    return segment == null ? "file" : segment;
  }

  private boolean isActive() {
    return MainActivity.isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl())) &&
      !activity.isFinishing() && !activity.isDestroyed();
  }
}
