/*
 * Drives MainActivity's WebView client through link clicks, load errors and certificate errors.
 * Each test launches a fresh activity and calls the client's callbacks directly. It then reads the
 * outcome from the error view's visibility, the WebView's URL, or the queue of started activities:
 * which links stay in the WebView and which go to outside activities.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.Button;

import org.junit.Test;

public class NavigationTest extends AppHost {
  @Test
  public void appLinksLoadInPlaceOthersOpenOutside() {
    MainActivity activity = launch().get();
    // Only the app's own https origin stays in the WebView: navigate reports it unhandled and no
    // activity is queued.
    assertFalse(navigate(activity, "https://messenger.example/chat/1", false));
    assertTrue(navigate(activity, "https://example.org/page", false));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://example.org/page", opened.getDataString());
    // The same host over http on another port counts as outside, so it also starts an activity
    // carrying that URL.
    assertTrue(navigate(activity, "http://messenger.example:8443/", false));
    assertEquals("http://messenger.example:8443/", shadowOf(activity).getNextStartedActivity().getDataString());
    // A javascript: URL is claimed, yet nothing starts, so the activity queue stays empty.
    assertTrue(navigate(activity, "javascript:alert(1)", false));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void mainFrameErrorShowsErrorViewAndRetryReloads() {
    MainActivity activity = launch().get();
    activity.webView.loadUrl("https://messenger.example/chat/1");
    // The failed script request has its third flag false, and that must leave the error view
    // hidden.
    web(activity).getWebViewClient().onReceivedError(activity.webView,
        request("https://messenger.example/app.js", "GET", false, false), null);
    assertEquals(View.GONE, activity.errorView.getVisibility());
    web(activity).getWebViewClient().onReceivedError(activity.webView,
        request("https://messenger.example/chat/1", "GET", true, false), null);
    assertEquals(View.VISIBLE, activity.errorView.getVisibility());
    // A page that finishes after the failed main load must not hide the error view again.
    web(activity).getWebViewClient().onPageFinished(activity.webView, "https://messenger.example/chat/1");
    assertEquals(View.VISIBLE, activity.errorView.getVisibility());
    ((Button) ((ViewGroup) activity.errorView).getChildAt(1)).performClick();
    // Clicking the error view's second child retries: the view hides and the WebView loads the
    // start page with the app root as target, not the URL that failed.
    assertEquals(View.GONE, activity.errorView.getVisibility());
    assertEquals("https://messenger.example/_native/start?target=https%3A%2F%2Fmessenger.example%2F",
        activity.webView.getUrl());
  }

  @Test
  public void certificateErrorCancelsAndShowsErrorView() {
    MainActivity activity = launch().get();
    boolean[] cancelled = {false};
    // The handler fails the test if proceed is called, so cancel is the only accepted answer.
    web(activity).getWebViewClient().onReceivedSslError(activity.webView, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
      @Override public void proceed() { fail(); }
    }, null);
    assertTrue(cancelled[0]);
    assertEquals(View.VISIBLE, activity.errorView.getVisibility());
  }
}
