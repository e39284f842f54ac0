/*
 * The integrity guard every entry point asks first. checkDebugger is the cheap check the network
 * calls, receivers, services and WebView interception repeat; showBlockScreen also weighs what the
 * platform reports of the app's own package and whether this is an emulator, and replaces the
 * activity's content with a block screen naming the first failed check.
 */
package ru.jalsalio.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Debug;
import android.view.Gravity;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

final class AppGuard {
    private AppGuard() {
    }

    /** True while no debugger is connected or waiting. */
    static boolean checkDebugger() {
        return !Debug.isDebuggerConnected() && !Debug.waitingForDebugger();
    }

    /** Network calls run only while checkDebugger passes. */
    static void requireUnprotected() throws IOException {
        if (!checkDebugger()) throw new IOException("Blocked");
    }

    /** An empty 403 answer for intercepted requests while the guard fails. */
    static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /** Shows the block screen and returns true when any check fails; false leaves the activity. */
    static boolean showBlockScreen(Activity activity) {
        String threat = EmulatorDetector.classifyThreat(hasSignature(activity), hasSource(activity),
            Debug.isDebuggerConnected(), Debug.waitingForDebugger(),
            EmulatorDetector.isEmulator(Build.FINGERPRINT, Build.MODEL, Build.PRODUCT, Build.HARDWARE,
                Build.MANUFACTURER, Build.DEVICE, Build.BOARD));
        if (threat == null) return false;
        TextView text = new TextView(activity);
        text.setText("Работа приложения остановлена: " + threat);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.rgb(245, 247, 242));
        text.setTextColor(Color.rgb(16, 23, 19));
        activity.setContentView(text);
        return true;
    }

    /** The platform reports at least one signing certificate for the app's own package. */
    @SuppressWarnings("deprecation")
    private static boolean hasSignature(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's installed APK, as the platform names it, exists. */
    private static boolean hasSource(Activity activity) {
        String source = activity.getApplicationInfo().sourceDir;
        return source != null && new File(source).isFile();
    }
}
