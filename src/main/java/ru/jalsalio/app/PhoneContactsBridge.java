/*
 * Passes the device contact list to the page in the WebView. requestContacts validates a page
 * request, checks the page state through JavaScript and asks for permission if needed, then
 * loadContacts reads contacts and their phone numbers on a background thread. postResult sends
 * them back in batches of up to 100 through a window CustomEvent. A generation counter, bumped by
 * reset, is captured by every asynchronous step, so results from a superseded request or a
 * different page are dropped.
 */
package ru.jalsalio.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PhoneContactsBridge {
  private final MainActivity activity;
  private final WebView webView;
  /**
   * Volatile because the reader thread compares its captured value against it.
   */
  private volatile long generation = 0;
  /**
   * Together with owner, set only after the page check passes; null means no request is pending.
   */
  private String requestId = null;
  private String owner = null;

  PhoneContactsBridge(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  /**
   * Invalidates all work in flight, because reader loops and queued posts stop once their captured
   * generation differs.
   */
  void reset() {
    generation++;
    requestId = null;
    owner = null;
  }

  /**
   * Resumes a pending request: it loads contacts if permission is now granted, otherwise it sends
   * an empty final batch with error "permission".
   */
  void sendContacts() {
    if (requestId == null || !isActive()) return;
    if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
      loadContacts();
    } else {
      postResult(generation, requestId, owner, new JSONArray(), true, "permission");
    }
  }

  void requestContacts(String requestId, String owner) {
    // Requires a 36-character id of lowercase hex and hyphens, an owner of 1 to 15 digits not
    // starting with 0, an app page, a resumed activity and an unlocked app lock.
    if (
      requestId == null ||
      !requestId.matches("[a-f0-9-]{36}") ||
      owner == null ||
      !owner.matches("[1-9][0-9]{0,14}") ||
      !isActive() ||
      !activity.resumed ||
      (activity.appLock != null && activity.appLock.isLocked())
    ) return;
    // The reset abandons any earlier load before the new request begins.
    reset();
    var generation = this.generation;
    webView.evaluateJavascript(
      "JSON.stringify({" +
        "owner:localStorage.getItem('jalsalio.offline-owner-v1')," +
        "open:!!document.querySelector('#contacts-dialog[open]')," +
        "loggedIn:!!document.querySelector('#workspace:not([hidden])')})",
      value -> {
        if (generation != this.generation || !isActive()) return;
        try {
          // evaluateJavascript delivers the result JSON-encoded, so the stringified object arrives
          // as a string literal; nextValue unwraps it before the inner text is parsed.
          var state = new JSONObject((String)new JSONTokener(value).nextValue());
          // Proceeds only if the page's stored owner matches and both the contacts dialog and the
          // workspace are showing.
          if (
            !owner.equals(state.optString("owner")) ||
            !state.optBoolean("open") ||
            !state.optBoolean("loggedIn")
          ) return;
          this.requestId = requestId;
          this.owner = owner;
          if (activity.checkSelfPermission(
            Manifest.permission.READ_CONTACTS
          ) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
          } else {
            activity.requestPermissions(
              new String[]{Manifest.permission.READ_CONTACTS},
              MainActivity.CONTACTS_REQ
            );
          }
        } catch (Exception ignored) {
        }
      }
    );
  }

  /**
   * Snapshots generation, requestId and owner, so a later reset cannot change what this thread
   * reports.
   */
  private void loadContacts() {
    var generation = this.generation;
    var requestId = this.requestId;
    var owner = this.owner;
    if (requestId == null) return;
    new Thread(() -> {
      try {
        var projection = new String[]{
          ContactsContract.Contacts._ID,
          ContactsContract.Contacts.DISPLAY_NAME
        };
        // Keyed by contact id in insertion order, so contacts keep the name order of the first
        // query, and phone rows whose id was not seen there are appended at the end.
        var contacts = new LinkedHashMap<String, JSONObject>();
        try (var cursor = activity.getContentResolver().query(
          ContactsContract.Contacts.CONTENT_URI,
          projection,
          null,
          null,
          ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
        )) {
          if (cursor == null) throw new IllegalStateException();
          for (int count = 0; cursor.moveToNext(); ) {
            if (generation != this.generation) return;
            // More than 50,000 rows aborts the load with error "read".
            if (++count > 50_000) throw new IllegalStateException();
            var name = cursor.getString(1);
            var id = cursor.getString(0);
            // Names are cut to 200 characters, and a null name becomes "".
            contacts.put(
              id,
              new JSONObject()
                .put("id", id)
                .put("name", name == null ? "" : name.substring(0, Math.min(name.length(), 200)))
                .put("phones", new JSONArray())
            );
          }
        }
        var phoneProjection = new String[]{
          ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
          ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try (var cursor = activity.getContentResolver().query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
          phoneProjection,
          null,
          null,
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
        )) {
          if (cursor == null) throw new IllegalStateException();
          for (int count = 0; cursor.moveToNext(); ) {
            if (generation != this.generation) return;
            if (++count > 50_000) throw new IllegalStateException();
            var phone = cursor.getString(2);
            var name = cursor.getString(1);
            var id = cursor.getString(0);
            // Blank numbers and numbers longer than 64 characters are skipped.
            if (phone == null || phone.trim().isEmpty() || phone.length() > 64) continue;
            var contact = contacts.get(id);
            if (contact == null) {
              contact = new JSONObject()
                .put("id", id)
                .put("name", name == null ? "" : name.substring(0, Math.min(name.length(), 200)))
                .put("phones", new JSONArray());
              contacts.put(id, contact);
            }
            var phones = contact.getJSONArray("phones");
            boolean duplicate = false;
            // Duplicates are matched by exact string, so "+7 900" and "+7900" are both kept.
            for (int index = 0; index < phones.length(); index++) {
              if (phone.equals(phones.getString(index))) {
                duplicate = true;
                break;
              }
            }
            if (!duplicate) phones.put(phone);
          }
        }
        var array = new JSONArray();
        for (var contact : contacts.values()) {
          array.put(contact);
          // Full batches go out with done false, and the remainder, possibly empty, with done
          // true; 250 contacts give 100, 100, then 50.
          if (array.length() == 100) {
            postResult(generation, requestId, owner, array, false, null);
            array = new JSONArray();
          }
        }
        postResult(generation, requestId, owner, array, true, null);
      } catch (SecurityException exception) {
        postResult(generation, requestId, owner, new JSONArray(), true, "permission");
      } catch (Exception exception) {
        postResult(generation, requestId, owner, new JSONArray(), true, "read");
      }
    }, "jalsalio-phone-contacts").start();
  }

  private void postResult(
    long generation,
    String requestId,
    String owner,
    JSONArray contacts,
    boolean done,
    String error
  ) {
    try {
      var payload = new JSONObject()
        .put("request", requestId)
        .put("owner", owner)
        .put("contacts", contacts)
        .put("done", done);
      if (error != null) payload.put("error", error);
      // quote makes a JavaScript string literal; U+2028 and U+2029 are escaped as well because
      // older JavaScript engines treat them as line breaks inside string literals.
      var quoted = JSONObject.quote(payload.toString())
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
      // Posted to the UI thread, where the WebView is used; the generation and page are checked
      // again when it runs.
      webView.post(() -> {
        if (generation == this.generation && isActive()) {
          webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('jalsalio-phone-contacts',{detail:JSON.parse(" +
              quoted + ")}))",
            null
          );
        }
      });
    } catch (Exception ignored) {
    }
  }

  /**
   * Active while the WebView shows an app URI according to MainActivity.isAppUri and the activity
   * is neither finishing nor destroyed; a null URL is treated as an empty string.
   */
  private boolean isActive() {
    return MainActivity.isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl())) &&
      !activity.isFinishing() && !activity.isDestroyed();
  }
}
