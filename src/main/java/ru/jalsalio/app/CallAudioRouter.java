/*
 * Puts the device's audio into communication mode when a call starts and picks the earpiece, the
 * speaker or a connected headset. It lets the user change the output through a dialog and puts the
 * previous mode and route back when the call ends. setCallActive(true, …) saves the current mode
 * and speakerphone flag and sets inCall. That flag gates showRouteDialog and the dialog callbacks.
 * setCallActive(false, …) or restoreAudio undoes the change. On API 31 and later, routing goes
 * through communication devices; older versions can only toggle the speakerphone.
 */
package ru.jalsalio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Routes call audio between the earpiece, the speaker and connected headsets. */
final class CallAudioRouter {
    private final Activity activity;
    private final AudioManager audioManager;
    /**
     * True from a started call until restoreAudio. The saved fields below hold meaningful values
     * only while it is true.
     */
    private boolean inCall;
    private boolean savedSpeakerOn;
    private int savedMode;
    private AlertDialog dialog;

    CallAudioRouter(Activity activity) {
        this.activity = activity;
        audioManager = activity.getSystemService(AudioManager.class);
    }

    /**
     * Any type other than earpiece or speaker, for example a Bluetooth or USB headset, is labelled
     * with its product name.
     */
    private String deviceLabel(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Разговорный динамик";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Громкая связь";
            default: return "Гарнитура · " + device.getProductName();
        }
    }

    private void setRoute(int type) {
        if (Build.VERSION.SDK_INT >= 31) {
            // If no available device has the requested type, the route is left as it was.
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices())
                if (device.getType() == type) { audioManager.setCommunicationDevice(device); return; }
            return;
        }
        // Below API 31, asking for the earpiece just turns the speakerphone off.
        audioManager.setSpeakerphoneOn(type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    /** Returns the audio manager to its pre-call mode and route. */
    void restoreAudio() {
        // The dialog is closed even when no call is active, so restoreAudio also serves to dismiss
        // it.
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (!inCall) return;
        inCall = false;
        // On API 31 and later the route is cleared rather than restored, so savedSpeakerOn matters
        // only on older versions.
        if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice();
        else audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedMode);
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    void showRouteDialog() {
        if (!inCall || activity.isFinishing()) return;
        if (dialog != null) dialog.dismiss();
        if (Build.VERSION.SDK_INT >= 31) {
            // Copied once so that the listener's which index refers to the same device its label
            // was built from.
            List<AudioDeviceInfo> devices = new ArrayList<>(audioManager.getAvailableCommunicationDevices());
            String[] labels = new String[devices.size()];
            AudioDeviceInfo active = audioManager.getCommunicationDevice();
            // Stays -1, leaving no item checked, when the active device is not in the available
            // list.
            int checked = -1;
            for (int i = 0; i < devices.size(); i++) {
                labels[i] = deviceLabel(devices.get(i));
                if (active != null && active.getId() == devices.get(i).getId()) checked = i;
            }
            dialog = new AlertDialog.Builder(activity).setTitle("Звук звонка")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    // setCommunicationDevice returns false when the device cannot be used, for
                    // example a headset unplugged while the dialog was open. The user is told, and
                    // the route is unchanged.
                    if (inCall && !audioManager.setCommunicationDevice(devices.get(which)))
                        Toast.makeText(activity, "Устройство недоступно", Toast.LENGTH_SHORT).show();
                    d.dismiss();
                }).setNegativeButton("Закрыть", null).create();
        } else {
            dialog = new AlertDialog.Builder(activity).setTitle("Звук звонка")
                .setSingleChoiceItems(new String[]{"Динамик / подключённая гарнитура", "Громкая связь"},
                    audioManager.isSpeakerphoneOn() ? 1 : 0, (d, which) -> {
                    if (inCall) audioManager.setSpeakerphoneOn(which == 1);
                    d.dismiss();
                }).setNegativeButton("Закрыть", null).create();
        }
        dialog.show();
    }

    void setCallActive(boolean active, boolean speakerOn) {
        // A repeated call with the same state does nothing, so a second start cannot overwrite the
        // saved mode with the in-call mode.
        if (active == inCall) return;
        if (!active) { restoreAudio(); return; }
        // Saved before setMode below, so restoreAudio returns to the pre-call values.
        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        inCall = true;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean external = false;
        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Only wired, USB, Bluetooth SCO and BLE headsets count as external. If any is present,
        // the route is left to the system.
        for (AudioDeviceInfo device : outputs) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                type == AudioDeviceInfo.TYPE_BLE_HEADSET) external = true;
        }
        // A connected headset keeps its route; otherwise pick speaker or earpiece.
        if (!external) setRoute(speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // The hardware volume keys control call volume until restoreAudio resets this.
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
}
