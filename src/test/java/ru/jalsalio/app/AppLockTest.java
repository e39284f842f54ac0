/*
 * Drives the app lock through a launched MainActivity, once with a PIN set from the settings menu
 * and once with biometric enrolment, then checks each after the user is away longer than the grace
 * period. The tests read the lock's state in three places: appLock.isLocked, the WebView's
 * visibility and the "app-lock" shared preferences, where the keys pin, bio and attempts appear.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShadowCryptoBiometricPrompt;

public class AppLockTest extends AppHost {
  /**
   * Depth-first search of the view tree for the first PinPadView; it returns null when no pad is
   * in the tree.
   */
  static PinPadView pad(View view) {
    if (view instanceof PinPadView) return (PinPadView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        PinPadView found = pad(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The user leaves the app for longer than the grace period and comes back. */
  static void awayAndBack(ActivityController<MainActivity> controller) {
    controller.pause();
    // Thirty-one seconds of looper time is more than the 30-second RELOCK_GRACE_MS, so on resume
    // the time away counts as long enough to lock again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    controller.resume();
  }

  @Test
  public void pinSetInMenuLocksAfterPauseWrongPinCountsRightPinUnlocks() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    SharedPreferences prefs = app.getSharedPreferences("app-lock", Context.MODE_PRIVATE);
    navigate(activity, "https://messenger.example/android/app-lock", true);
    // The page's /android/app-lock link opens a menu dialog, and item 1 is the choice that leads
    // to the PIN pad found below.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    PinPadView create = pad(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // The same code is typed twice, once to enter it and once to confirm it, before a "pin" entry
    // shows up in preferences.
    create.codeInput.setText("246810");
    create.codeInput.setText("246810");
    // The test idles the main looper until the preference is written, because the code is not
    // stored at once.
    await(() -> prefs.contains("pin"));
    assertFalse(activity.appLock.isLocked());

    awayAndBack(controller);
    assertTrue(activity.appLock.isLocked());
    assertEquals(View.INVISIBLE, activity.webView.getVisibility());
    PinPadView lock = pad(activity.findViewById(android.R.id.content));
    // A wrong code is recorded as one attempt. One attempt is within LockPolicy's free attempts,
    // so lockoutMs(1) is 0 and the right code can follow at once.
    lock.codeInput.setText("000000");
    await(() -> "Неверный код-пароль".contentEquals(lock.statusView.getText()));
    assertEquals(1, prefs.getInt("attempts", 0));
    assertTrue(activity.appLock.isLocked());
    lock.codeInput.setText("246810");
    await(() -> !activity.appLock.isLocked());
    // The -1 default makes the check fail if the attempts key were missing instead of reset to 0.
    assertEquals(0, prefs.getInt("attempts", -1));
    assertEquals(View.VISIBLE, activity.webView.getVisibility());
  }

  @Test
  public void biometricEnrolsThroughPromptAndUnlocksAfterPause() throws Exception {
    // Both shadows report a device that can authenticate: a secure keyguard and a usable
    // biometric.
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    SharedPreferences prefs = app.getSharedPreferences("app-lock", Context.MODE_PRIVATE);
    activity.appLock.showSettingsMenu();
    // Item 0 of the settings menu starts biometric enrolment, and the stub prompt then reports
    // success.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowCryptoBiometricPrompt.authenticateSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs.contains("bio"));

    awayAndBack(controller);
    assertTrue(activity.appLock.isLocked());
    // Looper time passes before the stub answers, so anything the lock posts on resume has run by
    // then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ShadowCryptoBiometricPrompt.authenticateSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.appLock.isLocked());
  }
}
