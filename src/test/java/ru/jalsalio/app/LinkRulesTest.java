/*
 * Checks the URL rules: which URIs count as the app origin, and how toLaunchUrl passes a URL
 * through or wraps it. It also checks how custom-scheme auth callbacks are rewritten, and that a
 * provider login link is handed to another app.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;

public class LinkRulesTest extends AppHost {
  @Test
  public void appOriginAndLaunchUrls() {
    // The explicit default port 443 still counts as the app origin; another port, user info or
    // null does not.
    assertTrue(MainActivity.isAppUri(Uri.parse("https://messenger.example:443/chat")));
    assertFalse(MainActivity.isAppUri(Uri.parse("https://messenger.example:8443/")));
    assertFalse(MainActivity.isAppUri(Uri.parse("https://u@messenger.example/")));
    assertFalse(MainActivity.isAppUri(null));
    // A plain path passes through unchanged. The root page with a query is wrapped in the start
    // page, and a foreign URL falls back to the wrapped root.
    assertEquals("https://messenger.example/chat/1", OfflineShellHandler.toLaunchUrl(Uri.parse("https://messenger.example/chat/1")));
    assertEquals("https://messenger.example/_native/start?target=" + Uri.encode("https://messenger.example/index.html?a=1"),
        OfflineShellHandler.toLaunchUrl(Uri.parse("https://messenger.example/index.html?a=1")));
    assertEquals("https://messenger.example/_native/start?target=" + Uri.encode("https://messenger.example/"),
        OfflineShellHandler.toLaunchUrl(Uri.parse("https://other.example/x")));
  }

  @Test
  public void authLinksAndProviderHandoff() {
    MainActivity activity = launch().get();
    // The Google callback comes back unchanged, while the Yandex one moves onto the app origin
    // with an empty query.
    assertEquals(Uri.parse("jalsalio://auth/google/callback"),
        activity.rewriteAuthCallback(Uri.parse("jalsalio://auth/google/callback")));
    assertEquals("https://messenger.example/auth/yandex/callback?",
        activity.rewriteAuthCallback(Uri.parse("jalsalio://auth/yandex/callback")).toString());
    // Only the provider's authorize path counts as a login URL; its token path does not.
    assertTrue(activity.isAuthLoginUri(Uri.parse("https://oauth.yandex.ru/authorize?x=1")));
    assertFalse(activity.isAuthLoginUri(Uri.parse("https://oauth.yandex.ru/token")));
    // Even without a gesture, /android/open-provider starts an outside activity whose data is the
    // decoded url parameter.
    navigate(activity, "https://messenger.example/android/open-provider?url="
        + Uri.encode("https://id.vk.ru/authorize?client_id=1"), false);
    assertEquals("https://id.vk.ru/authorize?client_id=1",
        org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
