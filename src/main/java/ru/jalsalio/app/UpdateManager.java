/*
 * Shows the update prompt inside MainActivity, starts the system installer and hosts the update
 * settings dialog, relying on UpdateChecker for download state and preferences. checkForUpdate
 * runs a background check and then calls maybePromptUpdate. Tapping "Обновить" stores the offered
 * versionCode before installUpdate runs. installUpdate rejects any ready update whose versionCode
 * differs from that stored value. Prompt state lives in promptShown and in the stored "later"
 * time. Construction also schedules the background update job.
 */
package ru.jalsalio.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

/** Prompts for and installs an already downloaded, verified update. */
final class UpdateManager {
    private final MainActivity activity;
    /**
     * checking blocks overlapping checks until the callback runs. promptShown keeps a second
     * prompt from opening over one that is still showing.
     */
    private boolean checking, promptShown;
    /** The release version that was explicitly started as an update. */
    private long requestedVersionCode;

    UpdateManager(MainActivity activity) {
        this.activity = activity;
        // Read back from preferences so that a choice made before the activity was recreated still
        // counts.
        requestedVersionCode = UpdateChecker.getPrefs(activity).getLong("installRequested", 0);
        UpdateChecker.scheduleUpdateJob(activity);
    }

    static long getVersionCode(PackageInfo info) {
        // Before API 28 only the int versionCode field exists.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private void runIfAlive(Runnable action) {
        // The action always runs on the UI thread and is dropped if the activity is finishing or
        // destroyed by then.
        activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }

    static String getVersionName(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception exception) { return "?"; }
    }

    void checkForUpdate(boolean manual) {
        // A request during a running check is not queued. A manual request only tells the user
        // that a check is in progress.
        if (checking) { if (manual) activity.showToast("Проверяем обновление…"); return; }
        checking = true;
        UpdateChecker.checkInBackground(activity, manual, message -> runIfAlive(() -> {
            checking = false;
            // The message is shown only for manual checks, only when non-empty, and only when no
            // prompt appeared.
            if (!maybePromptUpdate(manual) && manual && !message.isEmpty())
                activity.showToast(message);
        }));
    }

    void installUpdate() {
        try {
            JSONObject info = UpdateChecker.getReadyUpdate(activity);
            // A missing update, or one other than the version the user agreed to install, throws
            // here and ends in the generic toast below.
            if (info == null || info.getLong("versionCode") != requestedVersionCode)
                throw new SecurityException();
            File apk = new File(activity.getCacheDir(), "update.apk");
            // Any exception from verifyApk also ends in the toast, so the installer is not opened.
            UpdateChecker.verifyApk(activity, apk, info);
            // Without permission to install packages, this call only offers the per-app settings
            // screen and returns without opening the installer. UPDATE_INSTALL_REQ marks the result
            // for the activity.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity).setTitle("Разрешите обновление ЯВМАКС")
                    .setMessage("В настройках Android включите «Разрешить из этого источника», затем вернитесь в приложение.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())), MainActivity.UPDATE_INSTALL_REQ);
                        } catch (ActivityNotFoundException notFound) {
                            activity.showToast("Откройте разрешение установки в настройках Android");
                        }
                    }).show();
                return;
            }
            // Android does not allow file URIs to be passed to other apps on current versions, so
            // the APK is handed over as a content URI with a read grant.
            Uri uri = Uri.parse("content://ru.jalsalio.app.updates/update.apk");
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception exception) {
            activity.showToast("Не удалось открыть установку. Проверьте обновления ещё раз.");
        }
    }

    /** Returns true only when an update prompt is shown now. */
    boolean maybePromptUpdate(boolean force) {
        if (promptShown) return false;
        // Automatic prompts follow the background-update setting. A forced prompt ignores it.
        if (!force && !UpdateChecker.isBackgroundAllowed(activity)) return false;
        JSONObject info = UpdateChecker.getReadyUpdate(activity);
        // The decision is delegated to canAutoUpdate, which receives whether an update is ready,
        // the force flag, the current time and the stored postponement time.
        if (!UpdateVerifier.canAutoUpdate(activity.updatePromptState, info != null, force, System.currentTimeMillis(),
                UpdateChecker.getPrefs(activity).getLong("later", 0))) return false;
        promptShown = true;
        activity.getSystemService(NotificationManager.class).cancel(40817);
        new AlertDialog.Builder(activity)
            .setTitle("Обновить до версии " + info.optString("versionName") + "?")
            .setMessage("Обновление уже скачано и проверено.\n\n" + info.optString("notes", ""))
            .setNegativeButton("Позже", null)
            .setPositiveButton("Обновить", (dialog, which) -> {
                requestedVersionCode = info.optLong("versionCode");
                // commit writes synchronously, so the chosen version survives if the activity is
                // recreated while the user is in settings.
                UpdateChecker.getPrefs(activity).edit().putLong("installRequested", requestedVersionCode).commit();
                installUpdate();
            })
            .setOnDismissListener(dialog -> {
                promptShown = false;
                // Fires on every dismissal, including after "Обновить", and postpones automatic
                // prompts by 86,400,000 ms, which is 24 hours from now.
                UpdateChecker.getPrefs(activity).edit().putLong("later", System.currentTimeMillis() + 86_400_000L).apply();
            }).show();
        return true;
    }

    void showSettingsDialog() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.dpToPx(20); layout.setPadding(pad, pad, pad, pad);
        LinearLayout autoRow = new LinearLayout(activity); autoRow.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox background = new CheckBox(activity);
        background.setText("Фоновое обновление");
        background.setChecked(UpdateChecker.isBackgroundAllowed(activity));
        autoRow.addView(background, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button help = new Button(activity); help.setText("?");
        help.setContentDescription("Что такое фоновое обновление");
        autoRow.addView(help, new LinearLayout.LayoutParams(activity.dpToPx(44), activity.dpToPx(44)));
        layout.addView(autoRow);
        CheckBox mobile = new CheckBox(activity);
        mobile.setText("Через мобильную сеть");
        mobile.setChecked(UpdateChecker.isMobileAllowed(activity));
        // The mobile-network option can be changed only while background updates are on.
        mobile.setEnabled(background.isChecked());
        layout.addView(mobile);
        TextView hint = new TextView(activity);
        hint.setText("Если мобильная сеть выключена — скачиваем только по Wi-Fi.");
        hint.setTextSize(13);
        hint.setPadding(activity.dpToPx(5), activity.dpToPx(6), 0, activity.dpToPx(12));
        layout.addView(hint);
        help.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("Фоновое обновление")
            .setMessage("ЯВМАКС заранее скачивает новую версию, пока вы пользуетесь приложением или оно закрыто. Установка начинается только после вашего подтверждения.\n\nПо умолчанию скачивание идёт только по Wi-Fi. Чтобы разрешить мобильный интернет, включите «Через мобильную сеть». В роуминге обновления не скачиваются.")
            .setPositiveButton("Понятно", null).show());
        background.setOnCheckedChangeListener((b, on) -> {
            mobile.setEnabled(on);
            // Each toggle writes both settings together through applyPolicy, reading the other
            // box's current state.
            UpdateChecker.applyPolicy(activity, on, mobile.isChecked());
        });
        mobile.setOnCheckedChangeListener((b, on) -> UpdateChecker.applyPolicy(activity, background.isChecked(), on));
        new AlertDialog.Builder(activity).setTitle("Обновления")
            .setView(layout)
            .setPositiveButton("Готово", null)
            .setNeutralButton("Проверить сейчас", (dialog, which) -> checkForUpdate(true))
            .show();
    }
}
