/*
 * Hosts the messenger's web client in one WebView and connects it to Android. It builds the view
 * tree and limits the WebView to the app's HTTPS origin. It sends file picking, camera, microphone
 * and location prompts, downloads and OAuth handoffs through native APIs. A poll every 1.5 seconds
 * (syncPageState) reads login and call state from the page through JavaScript. It uses that state
 * to start or stop the notification service, route call audio, keep the screen on, and push
 * network and ringer status back into the page. Work that waits on a system dialog is parked in
 * fields and finished and cleared in onRequestPermissionsResult or onActivityResult.
 */
package ru.jalsalio.app;

import support.PrivacyGuard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
	/**
	 * Host of the only origin the page may run on; isAppUri compares every bridge, permission,
	 * download and navigation check against it.
	 */
	static final String APP_HOST = "messenger.example";
	private static final String AUTH_VK_HOST = "id.vk.ru";
	private static final String AUTH_YANDEX_HOST = "oauth.yandex.ru";
	/**
	 * Lowercase hex SHA-1 of a signing certificate; isTrustedApp compares each installed package's
	 * certificate digests against it.
	 */
	private static final String VK_SIGNATURE = "48761eef50ee53afc4cc9c5f10e6bde7f8f5b82f";
	/**
	 * Request codes for startActivityForResult and requestPermissions; each selects one branch in
	 * the result callbacks, so the values must stay distinct.
	 */
	private static final int FILE_REQ = 100;
	private static final int APP_PERMS_REQ = 101;
	private static final int DOWNLOAD_PERMS_REQ = 102;
	private static final int LOCATION_PERMS_REQ = 105;
	static final int UPDATE_INSTALL_REQ = 103;
	private static final int NOTIFICATION_REQ = 104;
	static final int CONTACTS_REQ = 106;
	/**
	 * Decides FLAG_SECURE through updateSecureFlag; MainWebViewClient resets it on every page
	 * start.
	 */
	final PrivacyGuard privacyGuard = new PrivacyGuard();
	WebView webView;
	ProgressBar progressBar;
	LinearLayout errorView;
	/**
	 * The page's open file-input callback; it must be answered once, with null on cancel, or the
	 * WebView keeps waiting.
	 */
	ValueCallback<Uri[]> fileCallback;
	AppLockController appLock;
	UpdateManager updateManager;
	OfflineShellHandler resourceInterceptor;
	CallAudioRouter callAudioRouter;
	MediaExporter exportManager;
	PhoneContactsBridge contactsBridge;
	IncomingShareHandler shareHandler;
	/**
	 * Holds { url, userAgent, contentDisposition, mimeType } while storage permission is being
	 * asked for.
	 */
	String[] pendingDownload;
	/**
	 * Only one web permission request is open at a time; later ones are denied until this one is
	 * granted or denied and cleared.
	 */
	PermissionRequest pendingPermissionRequest;
	String locationOrigin;
	GeolocationPermissions.Callback locationCallback;
	/**
	 * Set by showErrorView and cleared in onPageStarted; onPageFinished hides the error view only
	 * while this is false.
	 */
	boolean loadFailed;
	/**
	 * Shared by both haptic commands in MainWebViewClient, so their minimum gaps apply across the
	 * two.
	 */
	long lastHapticTime = 0;
	/**
	 * True only between onResume and onPause; it gates update prompts, the notification permission
	 * request and the service start.
	 */
	boolean resumed = false;
	boolean notificationsAsked = false;
	boolean showOverLockScreen = false;
	boolean keepScreenOn = false;
	/**
	 * The `enabled` input of UpdateVerifier.canAutoUpdate in UpdateManager.maybePromptUpdate; while
	 * true the ready-update prompt may show.
	 */
	boolean updatePromptState = true;
	/**
	 * Cookie and media mode the notification service was last started with from here; empty means
	 * this activity has not started it.
	 */
	String lastNotifiedCookie = "";
	String lastNotifiedMedia = "";
	final Handler handler = new Handler(Looper.getMainLooper());
	// Re-reads the page state every 1.5 seconds while the activity lives.
	final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			syncPageState();
			// Reschedules itself, so polling continues while paused; only onDestroy removes it.
			handler.postDelayed(this, 1500);
		}
	};
	/**
	 * Last network type sent to the page; onPageFinished empties it so a freshly loaded page
	 * receives the type again.
	 */
	String lastNetworkType = "";
	/**
	 * elapsedRealtime of the last periodic update check; starting at 0 makes the first poll check.
	 */
	long lastUpdateCheckTime = 0;
	/**
	 * The picker opens, onPause sets this false, onActivityResult sets it true, and
	 * onResume hands true to appLock before clearing it.
	 */
	private boolean returnedFromFileChooser;

	// Only the app's own HTTPS origin on the default port counts as trusted.
	static boolean isAppUri(Uri uri) {
		// Example: https on an explicit port 443 passes; http, port 8443 or a user@ prefix fails,
		// and null gives false.
		return uri != null
				&& "https".equals(uri.getScheme())
				&& APP_HOST.equals(uri.getHost())
				&& (uri.getPort() == -1 || uri.getPort() == 443)
				&& uri.getUserInfo() == null;
	}

	/**
	 * Reads the package's certificates and returns true when any digest equals VK_SIGNATURE; a
	 * missing package or any other exception gives false.
	 */
	boolean isTrustedApp(String packageName) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				String digest = sha1(signature.toByteArray());
				if (VK_SIGNATURE.equals(digest)) {
					return true;
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Writes two lowercase hex digits per byte; b & 0xff keeps a byte such as -1 as "ff" rather
	 * than a sign-extended value, so 20 digest bytes give 40 characters.
	 */
	private String sha1(byte[] input) throws Exception {
		byte[] bytes = MessageDigest.getInstance("SHA-1").digest(input);
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}

	// Turns a jalsalio://auth/<provider>/callback deep link into the site's callback URL.
	Uri rewriteAuthCallback(Uri uri) {
		if (uri == null
				|| !"jalsalio".equals(uri.getScheme())
				|| !"auth".equals(uri.getHost())
				|| uri.getPath() == null
				|| !uri.getPath().matches("/(vk|mail|yandex)/callback")) {
			return uri;
		}
		return Uri.parse("https://" + APP_HOST + "/auth" + uri.getPath()
				+ "?" + (uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the block screen is shown, onCreate returns before any field is set, so webView and
		// the helpers stay null; onBackPressed and onDestroy check for that.
		if (AppGuard.showBlockScreen(this)) {
			return;
		}
		clearLockScreenFlags(getIntent());
		callAudioRouter = new CallAudioRouter(this);
		resourceInterceptor = new OfflineShellHandler(this);
		// Service-worker fetches go through the same interceptor as page fetches, and get
		// blockedResponse whenever AppGuard.checkDebugger() returns false.
		ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
				return AppGuard.checkDebugger()
						? resourceInterceptor.interceptRequest(request)
						: AppGuard.blockedResponse();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setVisibility(View.GONE);

		FrameLayout webContainer = new FrameLayout(this);
		// Height 0 with weight 1 lets the container take all the height the vertical root has
		// left.
		root.addView(webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		webView = new NoAutofillWebView(this);
		exportManager = new MediaExporter(this, webView);
		contactsBridge = new PhoneContactsBridge(this, webView);
		shareHandler = new IncomingShareHandler(this, webView);
		// A share that arrived with the launching intent is accepted before the page exists;
		// notifyPageReady delivers it later.
		shareHandler.acceptShare(getIntent());
		webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		webContainer.addView(webView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The error overlay sits above the WebView in the same FrameLayout and stays hidden until
		// showErrorView.
		errorView = new LinearLayout(this);
		errorView.setOrientation(LinearLayout.VERTICAL);
		errorView.setGravity(android.view.Gravity.CENTER);
		errorView.setPadding(32, 32, 32, 32);
		errorView.setBackgroundColor(Color.rgb(245, 247, 242));
		TextView text = new TextView(this);
		text.setText("Не удалось подключиться\nПроверьте интернет и попробуйте ещё раз.");
		text.setTextSize(18);
		text.setGravity(android.view.Gravity.CENTER);
		errorView.addView(text);
		Button retry = new Button(this);
		retry.setText("Повторить");
		// Retry hides the overlay and reloads the root through toLaunchUrl; the new load's
		// onPageStarted clears loadFailed.
		retry.setOnClickListener(v -> {
			errorView.setVisibility(View.GONE);
			webView.loadUrl(OfflineShellHandler.toLaunchUrl(Uri.parse("https://" + APP_HOST + "/")));
		});
		errorView.addView(retry);
		webContainer.addView(errorView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		errorView.setVisibility(View.GONE);
		appLock = new AppLockController(this, webContainer);
		setContentView(root);

		WebSettings s = webView.getSettings();
		// JavaScript and DOM storage run the web client, while file access, content access and
		// mixed content are shut off.
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Media may start without a tap, so call audio can begin on its own.
		s.setMediaPlaybackRequiresUserGesture(false);
		s.setSafeBrowsingEnabled(true);
		// The suffix carries the app version in every request's User-Agent.
		s.setUserAgentString(s.getUserAgentString() + " JalsaLioAndroid/"
				+ UpdateManager.getVersionName(this));
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

		webView.setWebViewClient(new MainWebViewClient(this));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
					FileChooserParams params) {
				// An earlier unanswered callback gets null first, so only one chooser is ever
				// pending.
				if (fileCallback != null) {
					fileCallback.onReceiveValue(null);
				}
				fileCallback = callback;
				ArrayList<String> acceptedTypes = new ArrayList<>();
				boolean hasImages = false;
				boolean hasVideos = false;
				boolean hasOtherFiles = false;
				for (String acceptType : params.getAcceptTypes()) {
					for (String type : acceptType.split(",")) {
						type = type.trim();
						if (!type.contains("/")) {
							continue;
						}
						acceptedTypes.add(type);
						if (type.startsWith("image/")) {
							hasImages = true;
						} else if (type.startsWith("video/")) {
							hasVideos = true;
						} else {
							hasOtherFiles = true;
						}
					}
				}
				boolean imagesAndVideos = hasImages && hasVideos && !hasOtherFiles;
				Intent intent = new Intent(imagesAndVideos
						? Intent.ACTION_GET_CONTENT : Intent.ACTION_OPEN_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE).setType(imagesAndVideos ? "image/*" : "*/*");
				if (!acceptedTypes.isEmpty()) {
					intent.putExtra(Intent.EXTRA_MIME_TYPES, imagesAndVideos
							? new String[] { "image/*", "video/*" }
							: acceptedTypes.toArray(new String[0]));
				}
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
						params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
				// The system photo picker is preferred for media, the document picker is the fallback.
				Intent launchIntent = imagesAndVideos && Build.VERSION.SDK_INT >= 33
						? new Intent(MediaStore.ACTION_PICK_IMAGES) : intent;
				// In multiple-selection mode the photo picker is capped at 10 items; single mode
				// keeps its default.
				if (imagesAndVideos && Build.VERSION.SDK_INT >= 33
						&& params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
					launchIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10);
				}
				// If the photo picker has no handler, the document intent is tried. If that fails
				// too, the callback gets null and is cleared so the next chooser is not blocked.
				try {
					startActivityForResult(launchIntent, FILE_REQ);
				} catch (ActivityNotFoundException e) {
					try {
						startActivityForResult(intent, FILE_REQ);
					} catch (ActivityNotFoundException retryError) {
						fileCallback.onReceiveValue(null);
						fileCallback = null;
						showToast("Не найден выбор файлов");
					}
				}
				return true;
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Both the requesting origin and the current top-level page must be the app
				// origin; a null page URL parses as empty and fails.
				if (!isAppUri(request.getOrigin()) || !isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
					request.deny();
					return;
				}
				if (pendingPermissionRequest != null) {
					request.deny();
					return;
				}
				pendingPermissionRequest = request;
				ArrayList<String> missing = new ArrayList<>();
				// Only audio and video capture map to Android permissions. Example: audio and
				// video are requested, the microphone is held but the camera is not, so only
				// CAMERA is asked for.
				for (String resource : request.getResources()) {
					String android = toAndroidPermission(resource);
					if (android != null && checkSelfPermission(android) != PackageManager.PERMISSION_GRANTED) {
						missing.add(android);
					}
				}
				// Everything needed is already held, so the request is settled at once without a
				// system dialog.
				if (missing.isEmpty()) {
					grantPendingPermissions();
				} else {
					requestPermissions(missing.toArray(new String[0]), APP_PERMS_REQ);
				}
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				// Cleared only when it is the same object, so a cancel never drops a different
				// pending request.
				if (pendingPermissionRequest == request) {
					pendingPermissionRequest = null;
				}
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Denied, with retain=false, when the origin or page is not the app's or another
				// location prompt is still open.
				if (!isAppUri(Uri.parse(origin)) || !isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))
						|| locationCallback != null) {
					callback.invoke(origin, false, false);
					return;
				}
				// Coarse location already held, so access is granted for this request without
				// being remembered.
				if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
				locationOrigin = origin;
				locationCallback = callback;
				requestPermissions(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
						LOCATION_PERMS_REQ);
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				// The WebView withdrew the prompt, so any outstanding callback is answered with a
				// denial before being cleared.
				if (locationCallback != null) {
					locationCallback.invoke(locationOrigin, false, false);
				}
				locationCallback = null;
			}
		});
		webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
			if (!isAppUri(Uri.parse(url))) {
				showToast("Загрузка доступна только с messenger.example");
				return;
			}
			pendingDownload = new String[] { url, userAgent, contentDisposition, mimeType };
			// On API 28 and lower, writing into public Downloads needs WRITE_EXTERNAL_STORAGE;
			// newer versions enqueue straight away.
			if (Build.VERSION.SDK_INT <= 28
					&& checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						DOWNLOAD_PERMS_REQ);
			} else {
				startPendingDownload();
			}
		});

		// getData() may be null; rewriteAuthCallback then returns it unchanged for toLaunchUrl.
		Uri launchUri = rewriteAuthCallback(getIntent().getData());
		webView.loadUrl(OfflineShellHandler.toLaunchUrl(launchUri));
		updateManager = new UpdateManager(this);
		updateManager.checkForUpdate(false);
		// The first poll runs 1.5 seconds after creation and then repeats through pollTask.
		handler.postDelayed(pollTask, 1500);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onBackPressed() {
		// webView is null after a guard failure, so there is no page to ask.
		if (webView == null) {
			finishAndRemoveTask();
			return;
		}
		// While the app lock is shown, back only sends the task to the background.
		if (appLock != null && appLock.isLocked()) {
			moveTaskToBack(true);
			return;
		}
		// The page may define window.jalsalioBack and return true when it handled back. Any other
		// result, including a missing function, sends the task to the background rather than
		// finishing it.
		webView.evaluateJavascript("Boolean(window.jalsalioBack && window.jalsalioBack())", result -> {
			if (!"true".equals(result)) {
				moveTaskToBack(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The poll stops first so syncPageState never touches a destroyed WebView. Open callbacks
		// are answered before webView.destroy() runs last.
		handler.removeCallbacks(pollTask);
		if (appLock != null) {
			appLock.detach();
		}
		NotificationService.appInForeground = false;
		if (fileCallback != null) {
			fileCallback.onReceiveValue(null);
		}
		if (pendingPermissionRequest != null) {
			pendingPermissionRequest.deny();
		}
		MusicService.releaseFor(this, webView);
		if (callAudioRouter != null) {
			callAudioRouter.restoreAudio();
		}
		if (exportManager != null) {
			exportManager.cancel();
		}
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A share intent is consumed without replacing getIntent(). Otherwise setIntent lets
		// checkUpdateReady read the new extras, and only URIs on the app origin, after callback
		// rewriting, are loaded.
		if (AppGuard.showBlockScreen(this)) {
			return;
		}
		if (shareHandler != null && shareHandler.acceptShare(intent)) {
			return;
		}
		setIntent(intent);
		checkUpdateReady();
		clearLockScreenFlags(intent);
		Uri uri = rewriteAuthCallback(intent.getData());
		if (isAppUri(uri)) {
			getSystemService(NotificationManager.class).cancel(2);
			webView.loadUrl(OfflineShellHandler.toLaunchUrl(uri));
		}
	}

	@Override
	protected void onPause() {
		// Cleared here so that only a picker result arriving after this pause reports true to the
		// next onResume.
		returnedFromFileChooser = false;
		resumed = false;
		NotificationService.appInForeground = false;
		if (appLock != null) {
			appLock.onPause();
		}
		super.onPause();
		// Cookies are written to storage on every pause, so the session survives if the process is
		// killed in the background.
		CookieManager.getInstance().flush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the guard check fails, the WebView is torn down and nulled, the block screen is shown
		// and the rest of resume is skipped.
		if (!AppGuard.checkDebugger()) {
			if (webView != null) {
				webView.stopLoading();
				webView.destroy();
				webView = null;
			}
			AppGuard.showBlockScreen(this);
			return;
		}
		if (appLock != null) {
			appLock.onResume(returnedFromFileChooser);
		}
		returnedFromFileChooser = false;
		if (updateManager != null) {
			updateManager.checkForUpdate(false);
		}
		resumed = true;
		NotificationService.appInForeground = true;
		if (webView != null) {
			webView.onResume();
		}
		getSystemService(NotificationManager.class).cancel(2);
		// Runs after resumed is set, because checkUpdateReady does nothing while resumed is false.
		checkUpdateReady();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CONTACTS_REQ) {
			contactsBridge.sendContacts();
		}
		if (requestCode == APP_PERMS_REQ) {
			grantPendingPermissions();
		}
		// The page is granted location only if the permission is now held and the current page is
		// still on the app origin.
		if (requestCode == LOCATION_PERMS_REQ && locationCallback != null) {
			locationCallback.invoke(locationOrigin, checkSelfPermission(
					android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl())), false);
			locationCallback = null;
		}
		if (requestCode == NOTIFICATION_REQ) {
			notificationsAsked = true;
			// An empty result array, as when the dialog is interrupted, counts as a denial.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				showToast("Уведомления можно включить в настройках приложения");
			}
		}
		if (requestCode == DOWNLOAD_PERMS_REQ) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startPendingDownload();
			} else {
				pendingDownload = null;
				showToast("Для сохранения файла нужно разрешение");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONTACTS_REQ) {
			exportManager.onFilePicked(resultCode, data);
		}
		if (requestCode == FILE_REQ && fileCallback != null) {
			returnedFromFileChooser = true;
			// Multiple picks arrive as ClipData, so three photos give an array of length 3. A
			// single pick or a cancel goes through parseResult, which yields the data URI or null.
			if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
				ClipData clip = data.getClipData();
				Uri[] uris = new Uri[clip.getItemCount()];
				for (int i = 0; i < uris.length; i++) {
					uris[i] = clip.getItemAt(i).getUri();
				}
				fileCallback.onReceiveValue(uris);
			} else {
				fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			}
			fileCallback = null;
		}
		if (requestCode == UPDATE_INSTALL_REQ) {
			// installUpdate runs on return from the install screen whatever its result code.
			updateManager.installUpdate();
		}
	}

	void checkUpdateReady() {
		// The extra is removed before prompting, so later resumes of the same intent do not prompt
		// again.
		if (resumed && updateManager != null && getIntent().getBooleanExtra("updateReady", false)) {
			getIntent().removeExtra("updateReady");
			updateManager.maybePromptUpdate(true);
		}
	}

	/**
	 * Grants only the resources whose Android permission is held, and only while the page is still
	 * on the app origin. Example: audio and video were asked for and only the microphone is
	 * allowed, so just audio capture is granted; with none held the request is denied.
	 */
	void grantPendingPermissions() {
		if (pendingPermissionRequest == null) {
			return;
		}
		ArrayList<String> granted = new ArrayList<>();
		for (String resource : pendingPermissionRequest.getResources()) {
			String android = toAndroidPermission(resource);
			if (android != null && checkSelfPermission(android) == PackageManager.PERMISSION_GRANTED) {
				granted.add(resource);
			}
		}
		Uri current = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
		if (isAppUri(current) && !granted.isEmpty()) {
			pendingPermissionRequest.grant(granted.toArray(new String[0]));
		} else {
			pendingPermissionRequest.deny();
		}
		pendingPermissionRequest = null;
	}

	String toAndroidPermission(String resource) {
		if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
			return android.Manifest.permission.RECORD_AUDIO;
		}
		if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
			return android.Manifest.permission.CAMERA;
		}
		// Every other resource gets null and is never granted.
		return null;
	}

	void startPendingDownload() {
		String[] request = pendingDownload;
		if (request == null) {
			return;
		}
		// The request is taken and cleared before enqueueing, so a repeated call cannot start the
		// same download twice.
		pendingDownload = null;
		try {
			DownloadManager.Request download = new DownloadManager.Request(Uri.parse(request[0]));
			String cookies = CookieManager.getInstance().getCookie(request[0]);
			if (cookies != null) {
				// The page's cookies and User-Agent go with the request, so the server sees the
				// same session as the WebView.
				download.addRequestHeader("Cookie", cookies);
			}
			download.addRequestHeader("User-Agent", request[1]);
			// Backslashes, slashes and control characters become "_", so "a/b.txt" is saved as
			// "a_b.txt", a single name inside Downloads.
			String fileName = URLUtil.guessFileName(request[0], request[2], request[3])
					.replaceAll("[\\\\/\\p{Cntrl}]", "_");
			download.setTitle(fileName).setNotificationVisibility(
					DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			download.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(download);
			showToast("Скачивание началось");
		} catch (Exception e) {
			showToast("Не удалось скачать файл");
		}
	}

	void syncPageState() {
		// A failed guard check destroys the WebView, stops the notification service and shows the
		// block screen instead of syncing.
		if (!AppGuard.checkDebugger()) {
			if (webView != null) {
				webView.stopLoading();
				webView.destroy();
				webView = null;
			}
			stopService(new Intent(this, NotificationService.class));
			AppGuard.showBlockScreen(this);
			return;
		}
		if (webView == null || isFinishing()
				|| !isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
			return;
		}
		updateNetworkType();
		updateCallAlerts();
		if (shareHandler != null) {
			shareHandler.notifyPageReady();
		}
		// The update prompt and check run only while resumed and unlocked. Example: with
		// lastUpdateCheckTime 0 the first qualifying poll checks, and the next check waits 60,000 ms.
		if (updateManager != null && resumed && (appLock == null || !appLock.isLocked())) {
			updateManager.maybePromptUpdate(false);
			long now = SystemClock.elapsedRealtime();
			if (now - lastUpdateCheckTime >= 60_000) {
				lastUpdateCheckTime = now;
				updateManager.checkForUpdate(false);
			}
		}
		// The script returns a JSON string, which evaluateJavascript hands back JSON-encoded.
		// JSONTokener unwraps it to the inner String before parsing, and any non-string result,
		// such as null, ends the tick.
		webView.evaluateJavascript("JSON.stringify({loggedIn:!!document.querySelector('#workspace:not([hidden])'),"
				+ "loggedOut:!!document.querySelector('#login-screen:not([hidden])'),"
				+ "media:window.jalsalioNativeState?.media||'',"
				+ "callId:window.jalsalioNativeState?.callId||''})", result -> {
					try {
						Object value = new JSONTokener(result).nextValue();
						if (!(value instanceof String)) {
							return;
						}
						JSONObject state = new JSONObject((String) value);
						boolean loggedIn = state.optBoolean("loggedIn");
						String cookie = CookieManager.getInstance().getCookie("https://" + APP_HOST + "/");
						String media = state.optString("media", "");
						// Audio routing treats a call as active only when the user is logged in
						// and callId and media are both non-empty; video routing follows media
						// equal to "video".
						callAudioRouter.setCallActive(loggedIn
								&& !state.optString("callId", "").isEmpty() && !media.isEmpty(),
								media.equals("video"));
						if (state.optString("callId", "").isEmpty()) {
							setShowOverLockScreen(false);
						}
						// When logged out with a session remembered in memory or in preferences,
						// the service stops, push is logged out and notifications are cleared.
						// Either way the tick ends, also when neither screen is visible.
						if (!loggedIn) {
							if (state.optBoolean("loggedOut")
									&& (!lastNotifiedCookie.isEmpty()
									|| !getSharedPreferences("notifications", MODE_PRIVATE)
											.getString("cookie", "").isEmpty())) {
								stopService(new Intent(this, NotificationService.class));
								PushRegistrar.logout(this);
								getSystemService(NotificationManager.class).cancelAll();
								lastNotifiedCookie = "";
								lastNotifiedMedia = "";
							}
							return;
						}
						// Nothing notification-related starts until the app cookie contains a
						// session entry.
						if (cookie == null || !cookie.contains("session=")) {
							return;
						}
						// The notification permission is asked at most once, tracked in memory and
						// in activity preferences, only on API 33+, while resumed and with no web
						// permission request open.
						if (resumed && Build.VERSION.SDK_INT >= 33 && !notificationsAsked
								&& !getPreferences(MODE_PRIVATE).getBoolean("notificationsAsked", false)
								&& pendingPermissionRequest == null) {
							notificationsAsked = true;
							getPreferences(MODE_PRIVATE).edit().putBoolean("notificationsAsked", true).apply();
							requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
									NOTIFICATION_REQ);
						}
						boolean notificationsEnabled = getSharedPreferences("notifications", MODE_PRIVATE)
								.getBoolean("enabled", true);
						// A new session or media mode restarts the background notification service.
						if (notificationsEnabled && resumed
								&& (!cookie.equals(lastNotifiedCookie) || !media.equals(lastNotifiedMedia))) {
							// A switch from one non-empty cookie to another stops the old service
							// first; a change of media alone just restarts it with the new extra.
							if (!lastNotifiedCookie.isEmpty() && !cookie.equals(lastNotifiedCookie)) {
								stopService(new Intent(this, NotificationService.class));
							}
							// Holding AppNotifier.lock keeps these edits together. A different
							// stored cookie wipes "user" and "ringing", sets "cursor" to -1 and
							// cancels all notifications before the new cookie is saved.
							synchronized (AppNotifier.lock) {
								SharedPreferences preferences = getSharedPreferences("notifications", MODE_PRIVATE);
								if (!cookie.equals(preferences.getString("cookie", ""))) {
									preferences.edit().remove("user").remove("ringing")
											.putLong("cursor", -1).apply();
									getSystemService(NotificationManager.class).cancelAll();
								}
								preferences.edit().putString("cookie", cookie).apply();
							}
							startForegroundService(new Intent(this, NotificationService.class)
									.putExtra("media", media));
							lastNotifiedCookie = cookie;
							lastNotifiedMedia = media;
						}
						if (notificationsEnabled && resumed) {
							// Runs on every qualifying poll, about every 1.5 seconds while
							// resumed.
							PushRegistrar.refreshToken(this);
						}
						// The screen is kept on while the page reports any media.
						setKeepScreenOn(!state.optString("media", "").isEmpty());
					} catch (Exception ignored) {
					}
				});
	}

	void showNotificationSettings() {
		final boolean enabled = getSharedPreferences("notifications", MODE_PRIVATE)
				.getBoolean("enabled", true);
		// Each label's position is the which index tested below. The toggle label reflects the
		// setting as read when the dialog opened.
		final String[] actions = {
				"Код-пароль и биометрия",
				"Обновления",
				"Уведомления и звуки",
				enabled ? "Отключить фоновые уведомления" : "Включить фоновые уведомления",
				"Работа в фоне / батарея",
				"Входящие на заблокированном экране",
				"О приложении",
		};
		new AlertDialog.Builder(this).setTitle("ЯВМАКС " + UpdateManager.getVersionName(this))
				.setItems(actions, (dialog, which) -> {
					if (which == 0) {
						appLock.showSettingsMenu();
					} else if (which == 1) {
						updateManager.showSettingsDialog();
					} else if (which == 2) {
						startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
								.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
					} else if (which == 3) {
						// Flips the setting, and when turning off also stops the service and logs
						// push out. The reset and the immediate sync let a re-enable start the
						// service on this tick if resumed and logged in.
						getSharedPreferences("notifications", MODE_PRIVATE).edit()
								.putBoolean("enabled", !enabled).apply();
						if (enabled) {
							stopService(new Intent(this, NotificationService.class));
							PushRegistrar.logout(this);
						}
						lastNotifiedCookie = "";
						lastNotifiedMedia = "";
						syncPageState();
					} else if (which == 4) {
						new AlertDialog.Builder(this)
								.setTitle("Входящие сообщения и звонки")
								.setMessage("В настройках батареи разрешите ЯВМАКС работу без ограничений. "
										+ "Не завершайте приложение принудительно: это отключает доставку "
										+ "уведомлений до следующего запуска.")
								.setPositiveButton("Настройки", (settingsDialog, option) ->
										startActivity(new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.parse("package:" + getPackageName()))))
								.setNegativeButton("Закрыть", null)
								.show();
					} else if (which == 5) {
						// From API 34 full-screen intents need the user's grant in system
						// settings; older versions only show a toast.
						if (Build.VERSION.SDK_INT >= 34) {
							startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
									Uri.parse("package:" + getPackageName())));
						} else {
							showToast("Полноэкранные входящие звонки включены");
						}
					} else {
						new AlertDialog.Builder(this).setTitle("ЯВМАКС " + UpdateManager.getVersionName(this))
								.setMessage("Сообщения, звонки и видеокружки.\n"
										+ "Передача защищена HTTPS и WebRTC.\n"
										+ "История чатов хранится на сервере.")
								.setPositiveButton("Закрыть", null)
								.show();
					}
				}).show();
	}

	// Tells the page whether an incoming call would actually be heard.
	@SuppressWarnings("deprecation")
	void updateCallAlerts() {
		// Alerts count as heard only with the normal ringer mode, ring volume above 0 and
		// interruption filter ALL. The "calls" channel must be missing, or not blocked and with a
		// sound. Any exception leaves false.
		if (webView == null || !isAppUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
			return;
		}
		boolean allowed = false;
		try {
			AudioManager audio = getSystemService(AudioManager.class);
			NotificationManager notifications = getSystemService(NotificationManager.class);
			NotificationChannel channel = notifications.getNotificationChannel("calls");
			allowed = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
					&& audio.getStreamVolume(AudioManager.STREAM_RING) > 0
					&& notifications.getCurrentInterruptionFilter()
					== NotificationManager.INTERRUPTION_FILTER_ALL
					&& (channel == null
					|| (channel.getImportance() != NotificationManager.IMPORTANCE_NONE
					&& channel.getSound() != null));
		} catch (Exception ignored) {
		}
		// The event fires only when the value changes, so repeated polls do not spam the page.
		webView.evaluateJavascript("if(window.jalsalioCallAlertsAllowed!==" + allowed + "){"
				+ "window.jalsalioCallAlertsAllowed=" + allowed + ";"
				+ "window.dispatchEvent(new Event('jalsalio-call-alerts'));}", null);
	}

	/**
	 * No active network gives null capabilities and "offline". Wi-Fi is tested first, so Wi-Fi
	 * plus cellular reports "wifi", and other transports stay "unknown". Callers have already
	 * checked that webView is not null.
	 */
	void updateNetworkType() {
		String type = "unknown";
		try {
			ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
			NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
			if (capabilities == null) {
				type = "offline";
			} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				type = "wifi";
			} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				type = "cellular";
			} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
				type = "ethernet";
			}
		} catch (Exception ignored) {
		}
		if (!type.equals(lastNetworkType)) {
			lastNetworkType = type;
			webView.evaluateJavascript("window.jalsalioNetworkType='" + type + "';"
					+ "window.dispatchEvent(new Event('jalsalio-network'));", null);
		}
	}

	void setShowOverLockScreen(boolean value) {
		// The same value is a no-op. API 27+ uses the activity methods and older versions the
		// window flags.
		if (showOverLockScreen == value) {
			return;
		}
		showOverLockScreen = value;
		if (Build.VERSION.SDK_INT >= 27) {
			setShowWhenLocked(value);
			setTurnScreenOn(value);
		} else if (value) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	/**
	 * FLAG_SECURE follows privacyGuard.isEnabled(), so it must be called after every privacyGuard
	 * change, as setScreenProtected and MainWebViewClient do.
	 */
	final void updateSecureFlag() {
		if (privacyGuard.isEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	void setScreenProtected(boolean enabled) {
		privacyGuard.setLockProtection(enabled);
		updateSecureFlag();
	}

	void setKeepScreenOn(boolean value) {
		if (keepScreenOn == value) {
			return;
		}
		keepScreenOn = value;
		if (value) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	boolean isAuthLoginUri(Uri uri) {
		// Accepts only https on the default port, without user info, on one of the two provider
		// hosts, with the path exactly /authorize; the query is not examined here.
		return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
				&& (uri.getPort() == -1 || uri.getPort() == 443)
				&& (AUTH_VK_HOST.equals(uri.getHost()) || AUTH_YANDEX_HOST.equals(uri.getHost()))
				&& "/authorize".equals(uri.getPath());
	}

	void openAuthProvider(Uri uri) {
		if (!isAuthLoginUri(uri)) {
			showToast("Некорректный адрес входа");
			return;
		}
		// Cookies are flushed before leaving the app, so the session is on disk when the login
		// returns.
		CookieManager.getInstance().flush();
		if (tryOpenVkApp(uri)) {
			return;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (RuntimeException e) {
			showToast("Не удалось открыть вход. Проверьте, что ВК или браузер установлены и включены.");
		}
	}

	// Hands a VK login over to an installed VK app whose signing certificate matches.
	boolean tryOpenVkApp(Uri uri) {
		// Only VK logins not marked provider=mail_ru qualify, and redirect_uri must be on the app
		// origin so the code comes back to the app.
		if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
				|| !AUTH_VK_HOST.equals(uri.getHost()) || !"/authorize".equals(uri.getPath())
				|| "mail_ru".equals(uri.getQueryParameter("provider"))) {
			return false;
		}
		if (!isAppUri(Uri.parse(uri.getQueryParameter("redirect_uri") == null ? "" : uri.getQueryParameter("redirect_uri")))) {
			return false;
		}
		// The packages are tried in order. The first whose certificate matches and that launches
		// wins, and a launch failure moves on to the next. The handoff reuses state as uuid and
		// copies action, provider and scope only when present.
		for (String pkg : new String[] { "com.vkontakte.android", "com.vk.im" }) {
			if (isTrustedApp(pkg)) {
				Uri.Builder builder = new Uri.Builder().scheme(pkg)
						.authority("vkcexternalauth-codeflow")
						.appendQueryParameter("app_id", uri.getQueryParameter("client_id"))
						.appendQueryParameter("response_type", "code")
						.appendQueryParameter("redirect_uri", uri.getQueryParameter("redirect_uri"))
						.appendQueryParameter("code_challenge_method", "sha256")
						.appendQueryParameter("code_challenge", uri.getQueryParameter("code_challenge"))
						.appendQueryParameter("state", uri.getQueryParameter("state"))
						.appendQueryParameter("uuid", uri.getQueryParameter("state"));
				for (String name : new String[] { "action", "provider", "scope" }) {
					if (uri.getQueryParameter(name) != null) {
						builder.appendQueryParameter(name, uri.getQueryParameter(name));
					}
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, builder.build()).setPackage(pkg));
					return true;
				} catch (RuntimeException ignored) {
				}
			}
		}
		return false;
	}

	void showErrorView() {
		// The overlay covers the WebView until a retry or a successful load hides it.
		loadFailed = true;
		errorView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	int dpToPx(int dp) {
		// Rounds to the nearest pixel; for example, 16 dp at density 2.625 gives 42.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	void clearLockScreenFlags(Intent intent) {
		// The intent is ignored; any new intent just turns off showing over the lock screen.
		setShowOverLockScreen(false);
	}
}
