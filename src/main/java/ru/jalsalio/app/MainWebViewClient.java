/*
 * Drives the main WebView. It serves every request through the activity's OfflineShellHandler and
 * resets per-page native state when each navigation starts. Main-frame navigations to /android/...
 * paths on the app origin become native commands and are never loaded. Each command checks again
 * that the current page is also on the app origin, and several also need a user gesture, a resumed
 * activity or no app lock. Other app-origin URLs load in place, login URLs go to openAuthProvider,
 * sms links go to ShareLauncher, and web, tel and mailto links open externally; page errors and
 * any certificate error show the activity's error view.
 */
package ru.jalsalio.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.json.JSONTokener;

class MainWebViewClient extends WebViewClient {
	/**
	 * Reads and writes the activity's package-private fields directly, so those fields' rules
	 * apply here too.
	 */
	private final MainActivity mainActivity;
	MainWebViewClient(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,
			WebResourceRequest request) {
		// Same rule as the service-worker client: blockedResponse whenever
		// AppGuard.checkDebugger() returns false.
		return AppGuard.checkDebugger()
				? mainActivity.resourceInterceptor.interceptRequest(request)
				: AppGuard.blockedResponse();
	}

	@Override
	public void onPageStarted(WebView view, String url,
			Bitmap favicon) {
		// Every navigation drops contacts, shares, music, call audio, exports and privacy
		// protections before the new page can use them. The secure flag is recomputed after the
		// reset, and loadFailed is cleared for the new load.
		mainActivity.contactsBridge.reset();
		mainActivity.shareHandler.invalidate();
		MusicService.releaseFor(mainActivity, view);
		mainActivity.callAudioRouter.restoreAudio();
		mainActivity.exportManager.cancel();
		mainActivity.privacyGuard.reset();
		mainActivity.updateSecureFlag();
		mainActivity.loadFailed = false;
		mainActivity.progressBar.setVisibility(View.GONE);
	}

	// Paths under /android/ on the app's own origin are commands from the page to the app.
	@Override
	public boolean shouldOverrideUrlLoading(WebView view,
			WebResourceRequest request) {
		Uri uri = request.getUrl();
		// Subframe navigations are never intercepted, so commands only come from the main frame.
		if (!request.isForMainFrame()) {
			return false;
		}
		// true is returned even when the current page is foreign, so a command URL never loads as
		// a page.
		if (MainActivity.isAppUri(uri)
				&& "/android/incoming-share".equals(uri.getPath())) {
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			if (MainActivity.isAppUri(currentUri)) {
				mainActivity.shareHandler.handleRequest(uri);
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/share-invitation".equals(uri.getPath())) {
			// The invitation share needs a real user gesture, a resumed activity and no app lock.
			if (request.hasGesture() && mainActivity.resumed
					&& (mainActivity.appLock == null
					|| !mainActivity.appLock.isLocked())) {
				Uri currentUri = Uri.parse(view.getUrl() != null
						? view.getUrl() : "");
				if (MainActivity.isAppUri(currentUri)) {
					ShareLauncher.shareInvite(mainActivity,
							uri.getQueryParameter("url"));
				}
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/phone-contacts".equals(uri.getPath())) {
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			if (MainActivity.isAppUri(currentUri)) {
				mainActivity.contactsBridge.requestContacts(
						uri.getQueryParameter("request"),
						uri.getQueryParameter("owner"));
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/hide-keyboard".equals(uri.getPath())) {
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			if (MainActivity.isAppUri(currentUri)) {
				if (Build.VERSION.SDK_INT >= 30
						&& view.getWindowInsetsController() != null) {
					view.getWindowInsetsController()
							.hide(WindowInsets.Type.ime());
				} else {
					InputMethodManager input = (InputMethodManager)
							mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return true;
		}

		// export-offline-file passes offline=true and export-recording passes false; both share
		// the same checks.
		boolean offline = "/android/export-offline-file".equals(uri.getPath());
		if (MainActivity.isAppUri(uri) && (offline
				|| "/android/export-recording".equals(uri.getPath()))) {
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			if (MainActivity.isAppUri(currentUri)) {
				mainActivity.exportManager.start(uri.getQueryParameter("id"),
						offline);
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/stop-call-ring".equals(uri.getPath())) {
			Uri currentUri = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
			if (MainActivity.isAppUri(currentUri)) {
				String callId = uri.getQueryParameter("id");
				SharedPreferences prefs = mainActivity.getSharedPreferences(
						"notifications", Context.MODE_PRIVATE);
				// The ID must be 36 hex digits or hyphens and equal the stored "ringing" value
				// before notification 2 is cancelled; any other ID changes nothing.
				if (callId != null && callId.matches("[a-fA-F0-9-]{36}")
						&& callId.equals(prefs.getString("ringing", ""))) {
					mainActivity.getSystemService(NotificationManager.class)
							.cancel(2);
				}
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/call-audio".equals(uri.getPath())) {
			// Only on a gesture. The page's native state must show a non-empty callId and media
			// "audio" or "video" before audio routing is set and the route dialog opens; parse or
			// cast errors are ignored.
			if (request.hasGesture()) {
				Uri currentUri = Uri.parse(view.getUrl() != null
						? view.getUrl() : "");
				if (MainActivity.isAppUri(currentUri)) {
					view.evaluateJavascript("JSON.stringify(window.jalsalioNativeState||{})",
							state -> {
								try {
									JSONObject nativeState = new JSONObject((String)
											new JSONTokener(state).nextValue());
									String media = nativeState.optString("media");
									if (!nativeState.optString("callId").isEmpty()
											&& ("audio".equals(media)
											|| "video".equals(media))) {
										mainActivity.callAudioRouter.setCallActive(
												true, "video".equals(media));
										mainActivity.callAudioRouter.showRouteDialog();
									}
								} catch (Exception ignored) {
								}
							});
				}
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/music-state".equals(uri.getPath())) {
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			if (MainActivity.isAppUri(currentUri)) {
				MusicService.updateState(mainActivity, view,
						uri.getQueryParameter("state"));
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/header-haptic".equals(uri.getPath())) {
			// Ticks are at least 100 ms apart, using the shared lastHapticTime. Example: a
			// reaction tap at 1050 after a header tick at 1000 is 50 ms later, under its 80 ms
			// minimum, so it is skipped.
			long now = SystemClock.uptimeMillis();
			if (mainActivity.resumed && (mainActivity.appLock == null
					|| !mainActivity.appLock.isLocked())) {
				Uri currentUri = Uri.parse(view.getUrl() != null
						? view.getUrl() : "");
				if (MainActivity.isAppUri(currentUri)
						&& now - mainActivity.lastHapticTime >= 100) {
					mainActivity.lastHapticTime = now;
					view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
				}
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/reaction-haptic".equals(uri.getPath())) {
			long now = SystemClock.uptimeMillis();
			if (mainActivity.resumed && request.hasGesture()) {
				Uri currentUri = Uri.parse(view.getUrl() != null
						? view.getUrl() : "");
				if (MainActivity.isAppUri(currentUri)
						&& now - mainActivity.lastHapticTime >= 80) {
					mainActivity.lastHapticTime = now;
					view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				}
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/story-protection".equals(uri.getPath())
				&& MainActivity.isAppUri(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) {
			// Protection turns on only when enabled is exactly "1"; any other value, or none,
			// turns it off.
			mainActivity.privacyGuard.setStoryProtection(
					"1".equals(uri.getQueryParameter("enabled")));
			mainActivity.updateSecureFlag();
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/open-chat-window".equals(uri.getPath())) {
			String chatId = uri.getQueryParameter("chat");
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			if (MainActivity.isAppUri(currentUri) && chatId != null
					&& chatId.matches("[1-9][0-9]{0,14}")) {
				mainActivity.startActivity(new Intent(mainActivity,
						ChatWindowActivity.class)
						.setData(Uri.parse("https://" + MainActivity.APP_HOST
								+ "/#chat=" + chatId))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT
								| Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/app-lock".equals(uri.getPath())) {
			// The lock settings menu opens only on a gesture from an app-origin page.
			if (request.hasGesture()) {
				Uri currentUri = Uri.parse(view.getUrl() != null
						? view.getUrl() : "");
				if (MainActivity.isAppUri(currentUri)) {
					mainActivity.appLock.showSettingsMenu();
				}
			}
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/native-settings".equals(uri.getPath())) {
			mainActivity.showNotificationSettings();
			return true;
		}

		if (MainActivity.isAppUri(uri)
				&& "/android/open-provider".equals(uri.getPath())) {
			String target = uri.getQueryParameter("url");
			Uri currentUri = Uri.parse(view.getUrl() != null
					? view.getUrl() : "");
			// The target is checked again in openAuthProvider, which shows a toast for anything
			// not a login URL.
			if (MainActivity.isAppUri(currentUri) && target != null) {
				mainActivity.openAuthProvider(Uri.parse(target));
			}
			return true;
		}

		// Other app-origin URLs load in place.
		if (MainActivity.isAppUri(uri)) {
			return false;
		}
		if (mainActivity.isAuthLoginUri(uri)) {
			mainActivity.openAuthProvider(uri);
			return true;
		}
		String scheme = uri.getScheme();
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			ShareLauncher.openSmsLink(mainActivity, uri);
			return true;
		}
		// These schemes open in another app; every other scheme is consumed and nothing opens.
		if ("https".equals(scheme) || "http".equals(scheme)
				|| "tel".equals(scheme) || "mailto".equals(scheme)) {
			try {
				mainActivity.startActivity(new Intent(
						Intent.ACTION_VIEW, uri));
			} catch (RuntimeException e) {
				mainActivity.showToast("Не удалось открыть ссылку");
			}
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Emptying lastNetworkType makes the next poll send the network type to the new page.
		mainActivity.lastNetworkType = "";
		mainActivity.progressBar.setVisibility(View.GONE);
		CookieManager.getInstance().flush();
		// The error view is hidden only when this load did not fail.
		if (!mainActivity.loadFailed) {
			mainActivity.errorView.setVisibility(View.GONE);
		}
		mainActivity.shareHandler.notifyPageReady();
		mainActivity.updateCallAlerts();
		// The native contacts and invitation-share flags are announced only to app-origin pages.
		if (MainActivity.isAppUri(Uri.parse(url))) {
			view.evaluateJavascript("window.jalsalioPhoneContacts=true;"
					+ "window.jalsalioNativeInvitationShare=true;"
					+ "window.dispatchEvent(new Event('jalsalio-native-contacts-ready'))",
					null);
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request,
			WebResourceResponse errorResponse) {
		// Only main-frame responses with status 400 or above show the error view; failing
		// subresources are ignored.
		if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
			mainActivity.showErrorView();
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
		if (request.isForMainFrame()) {
			mainActivity.showErrorView();
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Every certificate error cancels the load; there is no path that proceeds.
		handler.cancel();
		mainActivity.showErrorView();
	}
}
