/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK through
 * DownloadManager, verifies it and offers it with a notification. All state lives in the "updates"
 * SharedPreferences. "download" and "pending" describe an in-flight download. "ready" describes
 * the verified APK kept as update.apk in the cache dir. Policy flags and a revision counter live
 * there too. Checks go through the single-thread executor, and each one first calls
 * processPendingDownload, so a finished download is promoted before another is enqueued. The lock
 * and "policyRevision" stop a download from being enqueued under a policy that changed while the
 * manifest was being fetched.
 */
package ru.jalsalio.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

abstract class UpdateChecker {
    /**
     * Receives one message per check; it may be empty, for example when an update is already ready or
     * downloading is not allowed.
     */
    interface UpdateCallback { void onMessage(String message); }

    /**
     * Work queued here runs one task after another, so queued checks never overlap on the prefs or the
     * download state.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by applyPolicy and enqueueDownload, so a policy change and its revision bump cannot
     * interleave with the revision comparison before an enqueue.
     */
    private static final Object lock = new Object();

    /**
     * Promotes a finished DownloadManager download to a verified update.apk. If the download is still
     * running it returns and leaves all state in place, so it can be called on every check.
     */
    static void processPendingDownload(Context context) throws PackageManager.NameNotFoundException, IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        long id = getPrefs(context).getLong("download", 0);
        if (id == 0) return;
        try (Cursor c = getDownloadManager(context).query(new DownloadManager.Query().setFilterById(id))) {
            // The download row no longer exists, so the stored id and "pending" manifest are
            // dropped.
            if (c == null || !c.moveToFirst()) {
                clearDownloadState(context);
                return;
            }
            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                clearDownloadState(context);
                // Also zeroes the "checked" time, the same reset used when an enqueue is refused.
                getPrefs(context).edit().putLong("checked", 0).apply();
                return;
            }
            // Pending, running or paused: the state is kept for a later call.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;
        }
        // Scratch copy; the finally block deletes it on every path, and only a verified copy is
        // renamed to update.apk.
        File downloaded = new File(context.getCacheDir(), "update.part");
        try {
            // This is the manifest stored at enqueue time. It is validated again because the
            // installed version may have changed since then.
            JSONObject info = new JSONObject(getPrefs(context).getString("pending", "{}"));
            validateUpdateInfo(context, info);
            long max = info.getLong("size");
            long total = 0;
            byte[] buffer = new byte[32768];
            try (ParcelFileDescriptor input = getDownloadManager(context).openDownloadedFile(id);
                 InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input);
                 OutputStream out = new FileOutputStream(downloaded)) {
                // Size cap example: with "size" 1000 and a first read of 1024 bytes, total becomes
                // 1024 > 1000 and the copy aborts before writing.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    total += read;
                    if (total > max) throw new SecurityException();
                    out.write(buffer, 0, read);
                }
            }
            // Verification happens before the rename, so update.apk never holds bytes that failed
            // the size, hash or signature checks.
            verifyApk(context, downloaded, info);
            File target = new File(context.getCacheDir(), "update.apk");
            // An older update.apk is removed first; renameTo onto an existing file can fail.
            if (target.exists() && !target.delete()) throw new IOException();
            if (!downloaded.renameTo(target)) throw new IOException();
            // commit() writes synchronously, so "ready" is stored before the notification is
            // shown; "later" is reset to 0.
            getPrefs(context).edit().putString("ready", info.toString()).putLong("later", 0).commit();
            showReadyNotification(context, info);
        } finally {
            downloaded.delete();
            clearDownloadState(context);
        }
    }

    static void clearDownloadState(Context context) {
        long id = getPrefs(context).getLong("download", 0);
        // DownloadManager.remove cancels the download if it is still running and deletes its file.
        if (id != 0) getDownloadManager(context).remove(id);
        getPrefs(context).edit().remove("download").remove("pending").commit();
    }

    static void showReadyNotification(Context context, JSONObject info) {
        // On Android 13 and later, without the notification permission the notification is
        // skipped; "ready" stays set, so getReadyUpdate still reports the update.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so this runs on every call.
        NotificationChannel channel = new NotificationChannel("updates-ready", "Готовые обновления", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("updateReady", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same 40817 is the notification id that getReadyUpdate cancels. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 40817, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(context, "updates-ready")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Обновить до версии " + info.optString("versionName") + "?")
                .setContentText("Обновление скачано и проверено. Нажмите, чтобы установить.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        manager.notify(40817, n);
    }

    static long getInstalledVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return UpdateManager.getVersionCode(pi);
    }

    static DownloadManager getDownloadManager(Context context) {
        return context.getSystemService(DownloadManager.class);
    }

    /**
     * Returns the stored ready manifest only if it is still valid and update.apk still has the
     * expected length. Otherwise it clears the ready state and returns null.
     */
    static JSONObject getReadyUpdate(Context context) {
        String text = getPrefs(context).getString("ready", "");
        if (text.isEmpty()) return null;
        try {
            JSONObject ready = new JSONObject(text);
            validateUpdateInfo(context, ready);
            // A missing file has length 0, so a deleted or truncated APK also fails here.
            if (new File(context.getCacheDir(), "update.apk").length() != ready.getLong("size")) throw new IOException();
            return ready;
        } catch (Exception e) {
            context.getSystemService(NotificationManager.class).cancel(40817);
            getPrefs(context).edit().remove("ready").apply();
            new File(context.getCacheDir(), "update.apk").delete();
            return null;
        }
    }

    static void scheduleUpdateJob(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        // With background checks off, the periodic job is cancelled instead of scheduled.
        if (!isBackgroundAllowed(context)) {
            js.cancel(40815);
            return;
        }
        int network = isMobileAllowed(context) ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED;
        JobInfo pending = js.getPendingJob(40815);
        // Scheduling the same job id replaces the job and restarts its period, so a job with the
        // right network type is left alone.
        if (pending != null && pending.getNetworkType() == network) return;
        js.schedule(new JobInfo.Builder(40815, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(network)
                .setPeriodic(43_200_000)
                .setPersisted(true)
                .setRequiresBatteryNotLow(true)
                .build());
    }

    static void applyPolicy(Context context, boolean background, boolean mobile) {
        // The application context is used because it outlives the caller and is captured by the
        // queued task.
        Context app = context.getApplicationContext();
        synchronized (lock) {
            getPrefs(app).edit()
                    .putBoolean("background", background)
                    .putBoolean("mobile", mobile)
                    .putLong("policyRevision", getPrefs(app).getLong("policyRevision", 0) + 1)
                    .putLong("checked", 0)
                    .commit();
            // Any in-flight download was enqueued under the old network rules, so it is cancelled.
            clearDownloadState(app);
        }
        scheduleUpdateJob(app);
        executor.execute(() -> {
            if (isBackgroundAllowed(app)) checkForUpdates(app, false, null);
        });
    }

    static void checkInBackground(Context context, boolean force, UpdateCallback callback) {
        // When the guard fails, nothing is queued and the callback is never called.
        if (!AppGuard.checkDebugger()) return;
        Context app = context.getApplicationContext();
        executor.execute(() -> checkForUpdates(app, force, callback));
    }

    static void checkForUpdates(Context context, boolean force, UpdateCallback callback) {
        String message = "";
        try {
            // A finished download is handled first; a verification failure here jumps to the
            // generic error message.
            processPendingDownload(context);
            JSONObject ready = getReadyUpdate(context);
            if (ready != null) {
                if (callback != null) callback.onMessage(message);
                return;
            }
            // Example: an automatic check (force false) with background off gives
            // allowsDownload(true, false) = false, so nothing is fetched.
            if (!UpdateVerifier.allowsDownload(!force, isBackgroundAllowed(context))) {
                if (callback != null) callback.onMessage(message);
                return;
            }
            long active = getPrefs(context).getLong("download", 0);
            String activeMessage = "Обновление скачивается в фоне или ожидает Wi-Fi";
            // Only one download at a time; a recorded id means one is still in progress.
            if (active != 0) {
                if (callback != null) callback.onMessage(isMobileAllowed(context)
                    ? "Обновление скачивается в фоне" : activeMessage);
                return;
            }
            long now = System.currentTimeMillis();
            // The revision is read before the network fetch so enqueueDownload can detect a policy
            // change made during the fetch.
            long revision = getPrefs(context).getLong("policyRevision", 0);
            JSONObject info = fetchUpdateInfo(context);
            getPrefs(context).edit().putLong("checked", now).apply();
            if (info.getLong("versionCode") <= getInstalledVersionCode(context)) {
                message = "Установлена последняя версия: " + UpdateManager.getVersionName(context);
            } else if (info.optInt("minSdk", 26) > Build.VERSION.SDK_INT) {
                message = "Новая версия требует более нового Android";
            } else {
                // Throws for a foreign package name or a malformed URL, hash or size; the catch
                // below turns that into the generic failure message.
                validateUpdateInfo(context, info);
                // The policy is checked again because the prefs may have changed during the fetch.
                if (UpdateVerifier.allowsDownload(!force, isBackgroundAllowed(context))) {
                    if (enqueueDownload(context, info, revision, force)) {
                        message = isMobileAllowed(context) ? "Обновление скачивается в фоне" : activeMessage;
                    } else {
                        // The enqueue was refused because of a policy change, so "checked" is
                        // cleared.
                        getPrefs(context).edit().putLong("checked", 0).apply();
                    }
                }
            }
        } catch (Exception e) {
            message = "Не удалось проверить обновления. Попробуйте позже.";
        }
        if (callback != null) callback.onMessage(message);
    }

    /**
     * Reacts to an externally announced version code. Stale ready or pending updates older than that
     * code are dropped, then a normal check runs.
     */
    static void checkPendingVersion(Context context, long code) {
        if (!AppGuard.checkDebugger()) return;
        Context app = context.getApplicationContext();
        try {
            // A cheap check on the caller's thread avoids queueing work when nothing newer is
            // announced or background checks are off.
            if (!isBackgroundAllowed(app) || code <= getInstalledVersionCode(app)) return;
        } catch (Exception e) {
            return;
        }
        executor.execute(() -> {
            try {
                // Repeated on the executor because the prefs or the installed version may change
                // before the task runs.
                if (!isBackgroundAllowed(app) || code <= getInstalledVersionCode(app)) return;
                JSONObject ready = getReadyUpdate(app);
                // Example: ready versionCode 5 and announced code 6 means the stored APK is
                // obsolete and is deleted.
                if (ready != null && ready.optLong("versionCode") < code) {
                    getPrefs(app).edit().remove("ready").remove("later").commit();
                    new File(app.getCacheDir(), "update.apk").delete();
                }
                String pending = getPrefs(app).getString("pending", "");
                if (!pending.isEmpty() && new JSONObject(pending).optLong("versionCode") < code) {
                    clearDownloadState(app);
                }
                checkForUpdates(app, false, null);
            } catch (Exception ignored) {}
        });
        // A one-shot job under id 40817. It is separate from the periodic 40815, so it does not
        // replace it. A zero deadline with any network lets it run as soon as possible.
        app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(40817,
                new ComponentName(app, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(0).build());
    }

    /**
     * Enqueues the APK download and records it. Returns false when the policy changed since the
     * revision was read, or when downloading is no longer allowed.
     */
    static boolean enqueueDownload(Context context, JSONObject info, long revision, boolean force) throws PackageManager.NameNotFoundException, URISyntaxException, JSONException {
        synchronized (lock) {
            // Example: the check read revision 3, and applyPolicy bumped it to 4 during the fetch;
            // 3 != 4, so nothing is enqueued.
            if (revision != getPrefs(context).getLong("policyRevision", 0)
                    || !UpdateVerifier.allowsDownload(!force, isBackgroundAllowed(context))) return false;
            validateUpdateInfo(context, info);
            boolean mobile = isMobileAllowed(context);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getString("url")))
                    .setTitle("ЛУНОКС — версия " + info.optString("versionName"))
                    .setDescription("Фоновое скачивание обновления")
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedOverMetered(mobile)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // With mobile data off, the download is limited to Wi-Fi. DownloadManager waits for
            // Wi-Fi instead of failing.
            if (!mobile) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            long id = getDownloadManager(context).enqueue(request);
            // The id and manifest are committed inside the lock, so applyPolicy's
            // clearDownloadState always sees them.
            getPrefs(context).edit().putLong("download", id).putString("pending", info.toString()).commit();
            return true;
        }
    }

    static JSONObject fetchUpdateInfo(Context context) throws IOException, JSONException {
        URL url = new URL("https://updates.example/android/update.json");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        // Redirects are not followed; a 3xx response fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Caps the body at 32,768 bytes. Example: 30,000 bytes buffered plus a
                    // 4,096-byte read gives 34,096, which throws.
                    if (output.size() + n > 32_768) throw new IOException();
                    output.write(buffer, 0, n);
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            // Runs on every path, including the non-200 throw.
            c.disconnect();
        }
    }

    static void validateUpdateInfo(Context context, JSONObject info) throws PackageManager.NameNotFoundException, URISyntaxException, JSONException {
        // The manifest must name this app's own package; SecurityException is unchecked, and
        // callers catch Exception.
        if (!context.getPackageName().equals(info.getString("packageName"))) {
            throw new SecurityException();
        }
        UpdateVerifier.validateUpdateSpec(
                "updates.example",
                info.getString("url"), info.getString("sha256"), info.getLong("size"),
                info.getLong("versionCode"), getInstalledVersionCode(context));
    }

    /**
     * Accepts the downloaded file only if it matches the manifest's size and SHA-256. It must also be
     * an APK for this package with the announced versionCode and exactly the installed signatures.
     */
    static void verifyApk(Context context, File file, JSONObject info) throws PackageManager.NameNotFoundException, IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        validateUpdateInfo(context, info);
        // Size and hash are checked before the archive is parsed.
        UpdateVerifier.verifyFileChecksum(file, info.getLong("size"), info.getString("sha256"));
        PackageManager pm = context.getPackageManager();
        PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // Arrays.equals compares the signature arrays element by element and in order.
        if (candidate == null || !installed.packageName.equals(candidate.packageName)
                || UpdateManager.getVersionCode(candidate) != info.getLong("versionCode")
                || candidate.signatures == null || installed.signatures == null
                || !Arrays.equals(candidate.signatures, installed.signatures)) {
            throw new SecurityException("Подпись APK не совпадает");
        }
    }

    static boolean isBackgroundAllowed(Context context) {
        // Defaults to allowed when never set.
        return getPrefs(context).getBoolean("background", true);
    }

    static boolean isMobileAllowed(Context context) {
        // Defaults to Wi-Fi only when never set.
        return getPrefs(context).getBoolean("mobile", false);
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }
}
