/*
 * Checks two rules of BluetoothHeadsetUtils against Robolectric's shadow Bluetooth adapter and
 * audio manager. A headset counts as connected only while its profile is connected on a device
 * that supports Bluetooth. Enabling headset audio puts the audio manager in communication mode
 * with SCO on, and disabling returns it to normal mode with SCO off.
 */
package com.jalralor.audio.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

import com.jalralor.audio.session.bluetooth.BluetoothHeadsetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetUtilsTest {

    @Test
    public void headsetAudioGoesOverScoOnlyToAConnectedHeadset() {
        assertFalse(BluetoothHeadsetUtils.isConnected());
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertTrue(BluetoothHeadsetUtils.isConnected());
        // The profile stays connected here, so this false comes from the adapter reporting no
        // Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(BluetoothHeadsetUtils.isConnected());

        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        BluetoothHeadsetUtils.enableHeadsetAudio(audioManager);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isBluetoothScoOn());
        BluetoothHeadsetUtils.disableHeadsetAudio(audioManager);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isBluetoothScoOn());
    }
}
