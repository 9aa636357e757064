/*
 * Static helpers that report whether a Bluetooth headset profile is connected and route an
 * AudioManager's voice audio onto or off the headset's SCO link. enableHeadsetAudio and
 * disableHeadsetAudio mirror each other: each sets the audio mode, the SCO flag and the SCO link,
 * in that order.
 */
package com.jalralor.audio.session.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

public class BluetoothHeadsetUtils {

    // Returns true if a BT Headset is connected.
    public static boolean isConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, which counts here as not
        // connected.
        return bluetoothAdapter != null
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public static void enableHeadsetAudio(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
    }

    public static void disableHeadsetAudio(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }
}
