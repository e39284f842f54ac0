package ru.jalsalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreProvider;
import stubs.ShadowDownloadService;
import stubs.StandInServer;

/**
 * The host setup of every test and of the start command: the stand-ins run, and the app gets what
 * a real device reports of an installed app (a signing certificate, its APK on disk).
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS talks to the stand-in server; Conscrypt in front of it breaks its start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppHost {
  Application app;
  StandInServer server;

  @Before
  public void giveDevice() throws Exception {
    AndroidKeyStoreProvider.install();
    // Each test is a fresh process: no activity of an earlier test is in front.
    NotificationService.appInForeground = false;
    ShadowDownloadService.reset();
    app = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
    String apk = new File("target/resources.ap_").getAbsolutePath();
    info.applicationInfo.sourceDir = apk;
    app.getApplicationInfo().sourceDir = apk;
    server = StandInServer.start();
    // A device starts the manifest's providers with the process; the host does it for Firebase's.
    if (com.google.firebase.FirebaseApp.getApps(app).isEmpty()) {
      Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
          "ru.jalsalio.app.firebaseinitprovider");
    }
  }

  static ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static ShadowWebView web(MainActivity activity) {
    return shadowOf(activity.webView);
  }

  /** Answers the page's last evaluateJavascript call as the page would. */
  static void answer(MainActivity activity, String json) {
    ValueCallback<String> callback = web(activity).getLastEvaluatedJavascriptCallback();
    callback.onReceiveValue(JSONObject.quote(json));
  }

  /** A WebView request as the engine hands it to the app. */
  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A main-frame navigation the page starts, as the engine reports it. */
  static boolean navigate(MainActivity activity, String url, boolean gesture) {
    return web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView,
        request(url, "GET", true, gesture));
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
    if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
  }
}
