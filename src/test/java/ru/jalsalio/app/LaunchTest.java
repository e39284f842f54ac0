/*
 * Covers launch: the first URL the WebView loads, and later VIEW intents that either move it or
 * are ignored. It also checks that the offline shell serves the start page and the root from
 * bundled files, and that the block screen appears when the package reports no signing
 * certificate. The first test prints the visible view tree, so running it alone shows what the app
 * displays.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowServiceWorkerController;

/** The launch job; run alone it is the README's start command and prints what the app shows. */
public class LaunchTest extends AppHost {
  @Test
  public void launchLoadsBundledStartPageAndFollowsLinks() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    String start = activity.webView.getUrl();
    System.out.println("Loaded URL: " + start);
    printVisible(activity.getWindow().getDecorView(), "");
    // The root is not loaded directly; it is the Uri.encode'd target of the bundled start page.
    assertEquals("https://messenger.example/_native/start?target=https%3A%2F%2Fmessenger.example%2F", start);

    // A link on the app origin loads as it is, without the start page.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat/5")));
    assertEquals("https://messenger.example/chat/5", activity.webView.getUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jalsalio://auth/vk/callback?code=7")));
    assertEquals("https://messenger.example/auth/vk/callback?code=7", activity.webView.getUrl());
    // A foreign host is ignored, so the WebView stays at the previous URL.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
    assertEquals("https://messenger.example/auth/vk/callback?code=7", activity.webView.getUrl());
  }

  @Test
  public void offlineShellServesStartPageAndServiceWorkerFetches() throws Exception {
    MainActivity activity = launch().get();
    String start = activity.webView.getUrl();
    // The WebView client answers the start page from the bundle, and its body moves on with
    // location.replace.
    assertTrue(body(web(activity).getWebViewClient().shouldInterceptRequest(activity.webView,
        AppHost.request(start, "GET", true, false))).contains("location.replace"));
    // The start page goes on to the root, which the service worker fetches from the bundle too.
    WebResourceResponse index = ShadowServiceWorkerController.CONTROLLER.client.shouldInterceptRequest(
        AppHost.request("https://messenger.example/", "GET", true, false));
    // The service worker client also serves the root's index page from the bundle.
    assertTrue(body(index).contains("id=\"workspace\""));
    // Only GET is served from the bundle. A POST to the same URL gets null, which lets the WebView
    // load it normally.
    assertNull(ShadowServiceWorkerController.CONTROLLER.client.shouldInterceptRequest(
        AppHost.request("https://messenger.example/", "POST", true, false)));
    // A non-main-frame API request is not intercepted either.
    assertNull(web(activity).getWebViewClient().shouldInterceptRequest(activity.webView,
        AppHost.request("https://messenger.example/api/me", "GET", false, false)));
  }

  @Test
  public void launchWithoutSigningCertificateShowsBlockScreen() {
    // With no signatures, hasSignature is false, so AppGuard.showBlockScreen replaces the content.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
    MainActivity activity = launch().get();
    // The WebView is never created when the guard blocks.
    assertNull(activity.webView);
    TextView block = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The block text ends with the name of the failed check, here "integrity".
    assertTrue(block.getText().toString().endsWith("integrity"));
  }

  /**
   * Asserts a 200 status first, then reads the whole body as UTF-8.
   */
  static String body(WebResourceResponse response) throws Exception {
    assertEquals(200, response.getStatusCode());
    try (InputStream input = response.getData()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      input.transferTo(output);
      return output.toString("UTF-8");
    }
  }

  private static void printVisible(View view, String indent) {
    // Hidden subtrees are skipped. Each visible view is printed with its text, indented two more
    // spaces per level.
    if (view.getVisibility() != View.VISIBLE) return;
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printVisible(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
