/*
 * Opens the native settings menu through its page command. Turning off background notifications
 * must store that choice and stop the service. The notification settings list leads on to the
 * updates dialog.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsMenuTest extends AppHost {
  @Test
  public void nativeSettingsTogglesBackgroundNotifications() {
    MainActivity activity = launch().get();
    assertTrue(navigate(activity, "https://messenger.example/android/native-settings", false));
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    // With notifications on, item 3 of the menu is the entry that switches them off.
    assertEquals("Отключить фоновые уведомления", menu.getListView().getAdapter().getItem(3));
    // Clicking it stores enabled as false and stops NotificationService.
    shadowOf(menu).clickOnItem(3);
    assertFalse(app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("enabled", true));
    assertEquals(NotificationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());

    activity.showNotificationSettings();
    // Item 1 of the notification settings opens the dialog titled for updates.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals("Обновления", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}
