/*
 * Runs the app's local lock screen, which can use a 6-digit PIN, biometrics or both, and the
 * settings menu that turns them on, changes them or turns them off. PIN and biometric state live
 * in a private SharedPreferences file, and the key material lives in the Android Keystore. PIN
 * hashing runs on a background executor, and its results are posted back to the main-thread
 * handler. The `generation` counter is bumped on every cancel, pause, screen-off or unlock. Each
 * async callback captures the value it started with and drops its result if that value no longer
 * matches, so stale prompts and hashes can never unlock or change state.
 */
package ru.jalsalio.app;

import support.LockPolicy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AppLockController {
  /**
   * The executor is static and single-threaded, so PIN hashing from every instance runs one job at
   * a time, off the main thread.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final MainActivity activity;
  private final SharedPreferences prefs;
  private final PinPadView pad;
  private final TextView titleView;
  private final EditText inputView;
  private CancellationSignal cancelSignal;
  /**
   * Each async operation captures this token when it starts. Any later bump makes its callback
   * return without acting.
   */
  private int generation = 0;
  private boolean lockActive = false;
  private boolean verifying = false;
  private Dialog padDialog;
  private PinPadView dialogPad;
  private AlertDialog menuDialog, confirmDialog;
  /**
   * When the screen turns off, it clears `justUnlocked` so the next resume cannot skip the lock.
   * It also invalidates pending callbacks, cancels any running biometric prompt and covers the
   * content at once.
   */
  private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      justUnlocked = false;
      generation++;
      cancelBiometric();
      showLock();
    }
  };
  private final Handler handler = new Handler(Looper.getMainLooper());

  AppLockController(MainActivity activity, FrameLayout root) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("app-lock", MainActivity.MODE_PRIVATE);
    // The main pad's submit verifies the PIN and then unlocks. Its biometric button starts a
    // normal (non-enrolling) prompt, and its third action opens the recovery help.
    pad =
        new PinPadView(
            activity,
            pin -> verifyPin(pin, this::onUnlocked),
            () -> startBiometric(false, null),
            this::showForgotHelp);
    // Switching to PIN entry bumps the generation, so a biometric result that is still in flight
    // is ignored after it is cancelled.
    pad.setFallbackAction(
        () -> {
          generation++;
          cancelBiometric();
        });
    titleView = pad.statusView;
    inputView = pad.codeInput;
    // Both flags are read from which preference keys exist. An enabled method is marked only by
    // the presence of its key, not by a stored boolean.
    pad.setState(prefs.contains("pin"), prefs.contains("bio"));
    root.addView(pad, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // When a lock is configured, the page starts hidden and excluded from accessibility, so
    // nothing shows before the first resume decides whether to unlock.
    pad.setVisibility(isLockEnabled() ? View.VISIBLE : View.GONE);
    if (isLockEnabled()) {
      activity.webView.setVisibility(View.INVISIBLE);
      activity.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      activity.setScreenProtected(true);
    }
    // On API 33 and later the receiver is registered with the not-exported flag. Older versions
    // only have the two-argument overload.
    if (Build.VERSION.SDK_INT >= 33)
      activity.registerReceiver(
          screenOffReceiver,
          new IntentFilter(Intent.ACTION_SCREEN_OFF),
          Context.RECEIVER_NOT_EXPORTED);
    else activity.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
  }

  /**
   * The lock counts as enabled when either method's key is stored. Removing both "pin" and "bio"
   * disables it entirely.
   */
  boolean isLockEnabled() {
    return prefs.contains("pin") || prefs.contains("bio");
  }

  void resumeLock() {
    justUnlocked = false;
    showLock();
  }

  /**
   * Locked means a method is configured and the pad is currently shown. The pad can stay visible
   * in the view tree while this returns false.
   */
  boolean isLocked() {
    return isLockEnabled() && pad.getVisibility() == View.VISIBLE;
  }

  /**
   * This does nothing when no method is configured. Otherwise it raises the pad above the page,
   * refreshes which methods it offers and clears any half-typed code.
   */
  void showLock() {
    if (!isLockEnabled()) return;
    pad.setVisibility(View.VISIBLE);
    pad.bringToFront();
    pad.setState(prefs.contains("pin"), prefs.contains("bio"));
    activity.webView.setVisibility(View.INVISIBLE);
    activity.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    inputView.setText("");
    activity.setScreenProtected(true);
  }

  /**
   * Pausing stamps `lockedSinceMs` so that `onResume` can hand the time spent away to
   * `LockPolicy`. It then cancels biometrics, closes every dialog and re-covers the content, so
   * nothing is left showing or pending while the app is not active.
   */
  void onPause() {
    lockActive = false;
    lockedSinceMs = SystemClock.elapsedRealtime();
    generation++;
    cancelBiometric();
    if (padDialog != null) padDialog.dismiss();
    if (menuDialog != null) menuDialog.dismiss();
    if (confirmDialog != null) confirmDialog.dismiss();
    showLock();
    handler.removeCallbacks(countdownTicker);
  }

  /**
   * The countdown ticker restarts on every resume. After the relock decision, `lockedSinceMs` is
   * reset to -1, and an automatic biometric prompt is queued under the current generation.
   */
  void onResume(boolean returnedFromFileChooser) {
    lockActive = true;
    handler.removeCallbacks(countdownTicker);
    handler.post(countdownTicker);
    // `justUnlocked` and `lockedSinceMs` are static, so this decision also sees an unlock or pause
    // recorded by an earlier controller instance.
    if (LockPolicy.shouldRelock(
        isLockEnabled(), justUnlocked, lockedSinceMs,
        SystemClock.elapsedRealtime(), returnedFromFileChooser)) {
      justUnlocked = false;
      showLock();
    } else hideLockView();
    lockedSinceMs = -1;
    scheduleBioRetry(generation, 0);
  }

  /**
   * While the lock is visible, this ticks once a second and shows the remaining lockout rounded up
   * to whole seconds. For example, 1500 ms left gives (1500+999)/1000 = 2 s. It reposts itself
   * until a pause or detach removes it. When the lockout ends, the countdown gives way to the
   * code prompt.
   */
  private final Runnable countdownTicker =
      new Runnable() {
        @Override
        public void run() {
          if (!lockActive || pad.getVisibility() != View.VISIBLE) return;
          long wait = lockoutRemainingMs();
          if (wait > 0)
            titleView.setText("Повторите через " + ((wait + 999) / 1000) + " с");
          else if (titleView.getText().toString().startsWith("Повторите через"))
            titleView.setText("Введите код-пароль");
          handler.postDelayed(this, 1000);
        }
      };

  /**
   * This waits for any PIN hash in progress to finish before opening the biometric prompt. The
   * first try is after 80 ms, and then it retries every 100 ms while `verifying` holds. It gives
   * up at n = 20, after about 80 + 20×100 = 2080 ms. It also aborts if the generation moved, the
   * app left the foreground, the lock was lifted, biometrics were removed or a lockout is running.
   */
  private void scheduleBioRetry(int token, int n) {
    handler.postDelayed(
        () -> {
          if (!lockActive || token != generation || !isLocked()
              || !prefs.contains("bio") || lockoutRemainingMs() > 0) return;
          if (verifying && n < 20) { scheduleBioRetry(token, n + 1); return; }
          if (!verifying) startBiometric(false, null);
        },
        n == 0 ? 80 : 100);
  }

  /**
   * This uncovers the page, restores its accessibility and dispatches a resume event to the page's
   * JavaScript through the web view.
   */
  private void hideLockView() {
    pad.setVisibility(View.GONE);
    activity.webView.setVisibility(View.VISIBLE);
    activity.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    inputView.setText("");
    activity.setScreenProtected(false);
    activity.webView.evaluateJavascript(
        "window.dispatchEvent(new Event('jalsalio-resume'))", null);
  }

  /**
   * Unlocking is ignored unless the app is active. It records `justUnlocked` for the relock
   * decision, invalidates pending callbacks and resets the failure counter and both lockout
   * deadlines. The synchronous `commit()` makes the reset land before the pad is hidden.
   */
  private void onUnlocked() {
    if (!lockActive) return;
    pad.performHapticFeedback(Build.VERSION.SDK_INT >= 30
        ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
    justUnlocked = true;
    lockedSinceMs = -1;
    generation++;
    cancelBiometric();
    prefs.edit().putInt("attempts", 0).remove("until").remove("untilElapsed").commit();
    titleView.setText("Введите код-пароль");
    hideLockView();
  }

  private void cancelBiometric() {
    if (cancelSignal == null) return;
    cancelSignal.cancel();
    cancelSignal = null;
  }

  /**
   * The generation is bumped before the dialog is dismissed, so a PIN hash or store running for
   * this dialog discards its result.
   */
  private void dismissPadDialog() {
    generation++;
    if (padDialog != null) padDialog.dismiss();
  }

  /**
   * Only one pad dialog is tracked at a time. `showError` and `verifyPin` reach the dialog's pad
   * through `dialogPad`.
   */
  private void showPadDialog(PinPadView view) {
    Dialog dialog = new Dialog(activity);
    padDialog = dialog;
    dialogPad = view;
    dialog.setContentView(view);
    // Cancelling with back or an outside tap bumps the generation in the same way as the dialog's
    // cancel action.
    dialog.setOnCancelListener(d -> generation++);
    dialog.setOnDismissListener(
        d -> {
          // The references are cleared only if this dialog is still the current one. A late
          // dismiss of an older dialog therefore cannot null out a newer dialog's fields.
          if (padDialog == dialog) {
            padDialog = null;
            dialogPad = null;
          }
        });
    dialog.show();
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.getWindow().setLayout(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    // The full-screen dialog window is marked secure, which blocks screenshots and screen
    // recording of the PIN entry.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    dialog.getWindow().setStatusBarColor(0xFF101713);
    dialog.getWindow().setNavigationBarColor(0xFF101713);
  }

  /**
   * Asks for the current PIN in a dialog, and runs `next` only after `verifyPin` accepts it. The
   * dialog is dismissed first. Its cancel label dismisses the dialog through `dismissPadDialog`.
   */
  private void requestPinThen(String title, Runnable next) {
    if (!lockActive) return;
    PinPadView v =
        new PinPadView(
            activity, pin -> verifyPin(pin, () -> { if (padDialog != null) padDialog.dismiss(); next.run(); }),
            null, this::dismissPadDialog);
    v.setState(true, false);
    v.setTitles(title, "Подтвердите изменение защиты");
    v.setForgotLabel("Отмена");
    showPadDialog(v);
  }

  /**
   * Gates settings changes behind the strongest configured method. A stored PIN is always asked
   * for first, and biometrics are used only when no PIN exists.
   */
  private void requireAuth(Runnable next) {
    if (prefs.contains("pin"))
      requestPinThen("Текущий код-пароль", next);
    else startBiometric(false, next);
  }

  /**
   * This returns silently while another verification runs, when the app is inactive or when no PIN
   * is stored. Input that `LockPolicy.isSixDigits` rejects, or any attempt made during a lockout,
   * is refused before any hashing.
   */
  private void verifyPin(String code, Runnable ok) {
    if (verifying || !lockActive || !prefs.contains("pin")) return;
    if (!LockPolicy.isSixDigits(code)) { showError("Введите 6 цифр"); return; }
    if (lockoutRemainingMs() > 0) {
      showError("Слишком много попыток. Подождите.");
      return;
    }
    verifying = true;
    // Both the main pad and any dialog pad are locked, so no second code can be submitted while
    // the hash runs on the executor.
    pad.setInputLocked(true);
    if (dialogPad != null) dialogPad.setInputLocked(true);
    // The attempt is counted before checking and cleared again on success.
    recordFailedAttempt();
    int token = generation;
    executor.execute(
        () -> {
          boolean success = false;
          // The stored hash is compared with an HMAC of the entered code under the stored salt,
          // using `MessageDigest.isEqual`. Any exception, such as a lost Keystore key, leaves
          // `success` false and is reported as a wrong code.
          try {
            success =
                MessageDigest.isEqual(
                    b64(prefs.getString("pin", "")),
                    b64(hashPin(code, b64(prefs.getString("salt", "")))));
          } catch (Exception ignored) {}
          boolean result = success;
          handler.post(
              () -> {
                // Inputs are unlocked before the staleness check, so the pads never stay frozen
                // when the result is discarded.
                verifying = false;
                pad.setInputLocked(false);
                if (dialogPad != null) {
                  dialogPad.setInputLocked(false);
                  dialogPad.codeInput.setText("");
                }
                if (!lockActive || token != generation) return;
                inputView.setText("");
                // On success the attempt counted beforehand is wiped out again, together with the
                // lockout deadlines. On failure the lockout that `recordFailedAttempt` already
                // wrote stays in force.
                if (result) { prefs.edit().putInt("attempts", 0).remove("until").remove("untilElapsed").commit(); ok.run(); } else showError("Неверный код-пароль");
              });
        });
  }

  /**
   * With `create` true, this makes a fresh Keystore key, encrypts a random token under it and
   * stores the result, which enrolls biometrics. With `create` false, it decrypts the stored token
   * to unlock. `done` runs after either succeeds. The PIN lockout blocks biometric unlocks too,
   * but not enrollment.
   */
  private void startBiometric(boolean create, Runnable done) {
    if (!lockActive || verifying) return;
    if (!create && (!prefs.contains("bio") || lockoutRemainingMs() > 0)) {
      showError("Введите код-пароль");
      return;
    }
    if (!hasBiometricsAvailable()) { if (prefs.contains("pin")) pad.showPinState(); showError("Биометрия недоступна. Используйте код-пароль или повторите запрос."); return; }
    cancelBiometric();
    // The generation is bumped here, which voids older callbacks and gives this prompt its own
    // token.
    int token = ++generation;
    cancelSignal = new CancellationSignal();
    try {
      loadKeyStore();
      if (create) {
        // Enrollment first deletes any previous token and key, so the new key and the stored
        // ciphertext always belong together.
        clearBiometric();
        KeyGenerator gen =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder spec =
            new KeyGenParameterSpec.Builder(
                    "jalsalio.biometric.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // The key demands strong biometric authentication for every single use: timeout 0 on API
        // 30 and later, and validity -1 on earlier versions. A new enrollment invalidates it.
        if (Build.VERSION.SDK_INT >= 30)
          spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        else spec.setUserAuthenticationValidityDurationSeconds(-1);
        gen.init(spec.build()); gen.generateKey();
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      SecretKey key = (SecretKey) loadKeyStore().getKey("jalsalio.biometric.v1", null);
      if (key == null) throw new GeneralSecurityException();
      if (create) cipher.init(Cipher.ENCRYPT_MODE, key);
      else cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, b64(prefs.getString("bioIv", ""))));
      // Runs with the cipher that authentication unlocked. It is ignored if the prompt went stale.
      Consumer<Cipher> ok =
          c -> {
            if (!lockActive || token != generation) return;
            try {
              if (create) {
                // The stored values are the ciphertext of 32 random bytes, the IV and the SHA-256
                // of the plaintext. They are enough to check a later decryption without ever
                // storing the plaintext.
                byte[] token32 = randomBytes(32);
                prefs
                    .edit()
                    .putString("bio", s64(c.doFinal(token32)))
                    .putString("bioIv", s64(c.getIV()))
                    .putString(
                        "bioHash", s64(MessageDigest.getInstance("SHA-256").digest(token32)))
                    .commit();
                onUnlocked();
                activity.showToast("Биометрия включена");
                if (done != null) done.run();
              } else {
                byte[] token32 = c.doFinal(b64(prefs.getString("bio", "")));
                // The decrypted token must hash to the stored digest. Otherwise this counts as a
                // failure, as does a GCM tag or key error in `doFinal`.
                if (!MessageDigest.isEqual(
                    MessageDigest.getInstance("SHA-256").digest(token32),
                    b64(prefs.getString("bioHash", ""))))
                  throw new GeneralSecurityException();
                onUnlocked();
                if (done != null) done.run();
              }
            } catch (Exception e) {
              showError("Биометрия изменилась. Введите код-пароль и подключите её заново.");
            }
          };
      if (Build.VERSION.SDK_INT >= 28) {
        android.hardware.biometrics.BiometricPrompt prompt =
            new android.hardware.biometrics.BiometricPrompt.Builder(activity)
                .setTitle("ЯВМАКС")
                .setSubtitle(create ? "Подключение биометрии" : "Разблокировать приложение")
                .setNegativeButton(
                    prefs.contains("pin") ? "Ввести код-пароль" : "Отмена",
                    command -> handler.post(command),
                    (d, w) -> { generation++; cancelBiometric(); if (prefs.contains("pin")) pad.showPinState(); })
                .build();
        prompt.authenticate(
            new android.hardware.biometrics.BiometricPrompt.CryptoObject(cipher),
            cancelSignal,
            command -> handler.post(command),
            new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(
                  android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                // A success without a crypto object is ignored, because unlocking requires the
                // unlocked cipher.
                if (r.getCryptoObject() != null) ok.accept(r.getCryptoObject().getCipher());
              }

              @Override
              public void onAuthenticationError(int code, CharSequence s) {
                // Errors from a prompt that was superseded or cancelled on purpose are silent,
                // because its token no longer matches.
                if (lockActive && token == generation) {
                  if (prefs.contains("pin")) pad.showPinState();
                  showError(
                      prefs.contains("pin")
                          ? "Введите код-пароль"
                          : "Нажмите отпечаток, чтобы повторить запрос");
                }
              }
            });
      } else {
        showError("Коснитесь сканера отпечатка");
        activity
            .getSystemService(FingerprintManager.class)
            .authenticate(
                new FingerprintManager.CryptoObject(cipher),
                cancelSignal,
                0,
                new FingerprintManager.AuthenticationCallback() {
                  @Override
                  public void onAuthenticationSucceeded(
                      FingerprintManager.AuthenticationResult r) {
                    if (r.getCryptoObject() != null)
                      ok.accept(r.getCryptoObject().getCipher());
                  }

                  @Override
                  public void onAuthenticationError(int code, CharSequence s) {
                    if (lockActive && token == generation) {
                      if (prefs.contains("pin")) pad.showPinState();
                      showError(
                          prefs.contains("pin")
                              ? "Введите код-пароль"
                              : "Нажмите отпечаток, чтобы повторить запрос");
                    }
                  }
                },
                handler);
      }
    } catch (Exception e) {
      // A Keystore failure, a missing key or a failed cipher init lands here. The PIN pad is
      // offered whenever a PIN exists.
      if (prefs.contains("pin")) pad.showPinState();
      showError("Биометрия недоступна. Используйте код-пароль или настройки Android.");
    }
  }

  /**
   * Biometrics first need a secure device lock screen. After that, API 30 and later require
   * strong-class biometrics, API 29 uses the plain check, and older versions require fingerprint
   * hardware with at least one enrolled finger.
   */
  private boolean hasBiometricsAvailable() {
    if (!activity.getSystemService(KeyguardManager.class).isDeviceSecure()) return false;
    if (Build.VERSION.SDK_INT >= 30)
      return activity
              .getSystemService(BiometricManager.class)
              .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          == BiometricManager.BIOMETRIC_SUCCESS;
    if (Build.VERSION.SDK_INT == 29)
      return activity
              .getSystemService(BiometricManager.class)
              .canAuthenticate()
          == BiometricManager.BIOMETRIC_SUCCESS;
    FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
    return manager != null
        && manager.isHardwareDetected()
        && manager.hasEnrolledFingerprints();
  }

  /**
   * The new PIN must be entered twice. `first` and `holder` are one-element arrays so the lambda
   * can change them and reach the pad, which is assigned only after the lambda is created. A
   * mismatch clears the first entry and starts over.
   */
  private void promptNewPin(Runnable done) {
    String[] first = new String[1];
    PinPadView[] holder = new PinPadView[1];
    PinPadView v =
        new PinPadView(
            activity,
            pin -> {
              if (first[0] == null) {
                first[0] = pin;
                holder[0].codeInput.setText("");
                holder[0].setTitles("Повторите код", "Ещё раз введите те же 6 цифр");
              } else if (first[0].equals(pin)) {
                storePin(pin, done);
              } else {
                first[0] = null;
                holder[0].showError("Коды не совпали. Начните заново.");
                holder[0].setTitles("Создайте код-пароль", "Придумайте код из 6 цифр");
              }
            },
            null,
            this::dismissPadDialog);
    holder[0] = v;
    v.setState(true, false);
    v.setTitles(prefs.contains("pin") ? "Новый код-пароль" : "Создайте код-пароль",
        "Придумайте код из 6 цифр");
    v.setForgotLabel("Отмена");
    showPadDialog(v);
  }

  /**
   * Hashes the new PIN with a fresh 16-byte salt on the executor. If the dialog was cancelled in
   * the meantime, the result is dropped and nothing is stored.
   */
  private void storePin(String pin, Runnable done) {
    if (verifying) return;
    verifying = true;
    PinPadView lockedPad = dialogPad;
    if (lockedPad != null) lockedPad.setInputLocked(true);
    int token = generation;
    executor.execute(
        () -> {
          String hash = null;
          String salt = null;
          try {
            byte[] s = randomBytes(16);
            salt = s64(s);
            hash = hashPin(pin, s);
          } catch (Exception ignored) {}
          String resultHash = hash;
          String resultSalt = salt;
          handler.post(
              () -> {
                verifying = false;
                if (lockedPad != null) lockedPad.setInputLocked(false);
                if (!lockActive || token != generation) return;
                if (resultHash == null) {
                  showError("Не удалось сохранить код-пароль");
                  return;
                }
                // Storing a PIN also resets the attempt counter and both lockout deadlines. The
                // PIN then counts as verified, so the app unlocks.
                prefs
                    .edit()
                    .putString("pin", resultHash)
                    .putString("salt", resultSalt)
                    .putInt("attempts", 0)
                    .remove("until")
                    .remove("untilElapsed")
                    .commit();
                if (padDialog != null) padDialog.dismiss();
                onUnlocked();
                // Without a follow-up action, the settings menu is reopened so the user sees the
                // new state.
                if (done != null) done.run();
                else showSettingsMenu();
              });
        });
  }

  void showSettingsMenu() {
    if (!lockActive) return;
    if (isLocked()) { showError("Сначала разблокируйте приложение"); return; }
    // When nothing is configured, the menu offers three setups. 0 enrolls biometrics, 1 creates a
    // PIN, and 2 creates a PIN and then enrolls biometrics. Each path ends by reopening this menu.
    if (!isLockEnabled()) {
      String[] items = {"Отпечаток пальца", "Код-пароль", "Отпечаток и код-пароль"};
      menuDialog = newDialogBuilder()
          .setTitle("Как защищать ЯВМАКС")
          .setItems(items, (d, w) -> {
            if (w == 0) startBiometric(true, () -> showSettingsMenu());
            else promptNewPin(w == 2 ? () -> startBiometric(true, () -> showSettingsMenu()) : null);
          }).setNegativeButton("Закрыть", null).show();
      return;
    }
    boolean hasPin = prefs.contains("pin");
    boolean hasBio = prefs.contains("bio");
    // Item 3 turns off the PIN when one exists. Otherwise it turns off biometrics, which is then
    // the whole protection.
    String[] items = {"Заблокировать сейчас", hasPin ? "Сменить код-пароль" : "Добавить код-пароль",
        hasBio ? "Отключить биометрию" : "Подключить биометрию",
        hasPin ? "Отключить код-пароль" : "Отключить защиту"};
    menuDialog = newDialogBuilder()
        .setTitle("Защита на этом устройстве")
        .setItems(items,
            (d, w) -> {
              // Locking now needs no authentication. Every other item runs only after
              // `requireAuth` succeeds.
              if (w == 0) resumeLock();
              else requireAuth(
                  () -> {
                    if (w == 1) promptNewPin(null);
                    else if (w == 2 && !hasBio) startBiometric(true, () -> showSettingsMenu());
                    else {
                      String confirmation = w == 2 ? "Отключить биометрию?" : hasBio && hasPin ? "Отключить PIN? Отпечаток останется включён." : "Отключить защиту при открытии приложения?";
                      confirmDialog = newDialogBuilder().setTitle(confirmation)
                          .setPositiveButton("Отключить", (cDialog, cWhich) -> {
                            // This re-checks that the app is active and unlocked, because the
                            // state may have changed while the confirmation was open.
                            if (!lockActive || isLocked()) return;
                            if (w == 2 || !hasPin) clearBiometric();
                            else clearPin();
                            refreshLockState();
                          }).setNegativeButton("Отмена", null).show();
                    }
                  });
            }).setNegativeButton("Закрыть", null).show();
  }

  /**
   * Redraws the pad for the remaining methods and reopens the menu. If both methods are now gone,
   * the menu shows the setup list.
   */
  private void refreshLockState() {
    pad.setState(prefs.contains("pin"), prefs.contains("bio"));
    hideLockView();
    showSettingsMenu();
  }

  private void clearPin() {
    prefs.edit().remove("pin").remove("salt").remove("attempts").remove("until").remove("untilElapsed").commit();
  }

  /**
   * Deleting the preference keys alone disables biometrics. Removing the Keystore entry as well
   * means old ciphertext can never be decrypted again, and a failure to delete is ignored.
   */
  private void clearBiometric() {
    prefs.edit().remove("bio").remove("bioIv").remove("bioHash").commit();
    try {
      loadKeyStore().deleteEntry("jalsalio.biometric.v1");
    } catch (Exception ignored) {}
  }

  /**
   * Errors are shown on both the main pad and any open dialog pad, because either may be the one
   * the user sees.
   */
  private void showError(String message) {
    pad.showError(message);
    if (dialogPad != null) dialogPad.showError(message);
  }

  private AlertDialog.Builder newDialogBuilder() {
    return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
  }

  /**
   * This returns the later of the wall-clock deadline and the elapsed-time deadline, never less
   * than 0. For example, 3000 ms left by wall clock and 5000 ms by elapsed time gives 5000.
   * Changing the clock does not shorten the wall-clock lockout while the elapsed deadline holds.
   */
  private long lockoutRemainingMs() {
    long elapsedWait = 0;
    // The monotonic deadline only counts while the device has not rebooted.
    int boot = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    // If no boot count was ever stored, the default -2 never matches, so only the wall-clock
    // deadline applies.
    if (boot == prefs.getInt("boot", -2))
      elapsedWait = prefs.getLong("untilElapsed", 0) - SystemClock.elapsedRealtime();
    return Math.max(0, Math.max(prefs.getLong("until", 0) - System.currentTimeMillis(), elapsedWait));
  }

  /**
   * The counter is capped at 30. Each call writes new deadlines from `LockPolicy.lockoutMs` for
   * the new count, on both clocks, along with the current boot count that `lockoutRemainingMs`
   * compares against.
   */
  private void recordFailedAttempt() {
    int attempts = Math.min(30, prefs.getInt("attempts", 0) + 1);
    long wait = LockPolicy.lockoutMs(attempts);
    prefs
        .edit()
        .putInt("attempts", attempts)
        .putLong("until", System.currentTimeMillis() + wait)
        .putLong("untilElapsed", SystemClock.elapsedRealtime() + wait)
        .putInt("boot", Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1))
        .commit();
  }

  /**
   * Recovery is only through the app's system settings page, where the user can clear its data.
   * The dialog offers no way around the lock.
   */
  private void showForgotHelp() {
    newDialogBuilder()
        .setTitle("Не удаётся войти?")
        .setMessage(
            "Биометрия проверяется сканером телефона. Если доступ утрачен, сбросьте"
                + " локальную защиту через очистку данных ЯВМАКС в настройках Android"
                + " и войдите заново. Локальные черновики удалятся; облачные переписки"
                + " сохранятся.")
        .setPositiveButton(
            "Настройки Android",
            (d, w) ->
                activity.startActivity(
                    new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()))))
        .setNegativeButton("Закрыть", null)
        .show();
  }

  /**
   * This permanently stops the controller. Pending callbacks are voided, every posted runnable is
   * removed and the receiver is unregistered, with any exception from `unregisterReceiver`
   * ignored.
   */
  void detach() {
    lockActive = false;
    generation++;
    cancelBiometric();
    handler.removeCallbacksAndMessages(null);
    try {
      activity.unregisterReceiver(screenOffReceiver);
    } catch (Exception ignored) {}
  }

  /**
   * Reuses the HMAC key if it exists. If a PIN hash is stored but the key is gone, this throws
   * instead of making a new key, because a new key could never reproduce the stored hash. A new
   * key is generated only when no PIN is stored.
   */
  private SecretKey getPinKey() throws IOException, GeneralSecurityException {
    KeyStore store = loadKeyStore();
    if (store.containsAlias("jalsalio.pin.hmac.v1"))
      return (SecretKey) store.getKey("jalsalio.pin.hmac.v1", null);
    if (prefs.contains("pin")) throw new GeneralSecurityException("PIN key lost");
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                "jalsalio.pin.hmac.v1", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build());
    return generator.generateKey();
  }

  /**
   * Returns the Base64 HMAC-SHA256 of the input that `LockPolicy.hmacInput` builds from the code
   * and salt. The key stays in the Keystore, and the input buffer is zeroed even when hashing
   * throws.
   */
  private String hashPin(String code, byte[] salt)
      throws IOException, GeneralSecurityException {
    byte[] input = LockPolicy.hmacInput(code, salt);
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(getPinKey());
      return s64(mac.doFinal(input));
    } finally {
      Arrays.fill(input, (byte) 0);
    }
  }

  /**
   * Loads the Android Keystore with no parameters. Each call returns a freshly loaded instance.
   */
  private static KeyStore loadKeyStore()
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    return store;
  }

  private static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  private static String s64(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }
  private static byte[] b64(String value) {
    return Base64.decode(value, Base64.NO_WRAP);
  }

  /**
   * These are static so they outlive a single controller. `lockedSinceMs` is -1 whenever no pause
   * time is pending.
   */
  private static boolean justUnlocked = false;
  private static long lockedSinceMs = -1;
}
