package com.evtavio.androidaudiomobplugin;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
    private Activity activity;
    private AudioManager audioManager;
    private ShadowAudioManager shadowAudio;
    private AudioController controller;
    private int volumeCallbacks;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // Set as Unity's engine sets it, before any plug-in object is built.
        UnityPlayer.currentActivity = activity;
        audioManager = activity.getSystemService(AudioManager.class);
        shadowAudio = shadowOf(audioManager);
        controller = new AudioController();
        controller.setAudioManager(activity);
        controller.setCallbacks(() -> volumeCallbacks++);
    }

    private AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private void connect(AudioDeviceInfo device, boolean added) {
        if (added) {
            shadowAudio.addOutputDevice(device, true);
        } else {
            shadowAudio.removeOutputDevice(device, true);
        }
        // Device callbacks are posted to the main looper. Idling runs them before the assertions.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void readsMusicVolumeAsFraction() {
        shadowAudio.setStreamVolume(6);
        // The shadow's music maximum is 15, so 6 / 15 gives 0.4.
        assertEquals(0.4f, controller.getDeviceVolume(), 1e-6f);
    }

    @Test
    public void setsVolumeRoundedUpToAStep() {
        controller.setDeviceVolume(0.5f);
        // 0.5 × 15 is 7.5, which is rounded up to step 8.
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeOutsideZeroToOneChangesNothing() {
        shadowAudio.setStreamVolume(6);
        // Both values fall outside 0..1 and are ignored, so the volume stays at 6.
        controller.setDeviceVolume(-0.1f);
        controller.setDeviceVolume(1.1f);
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void bluetoothHeadphonesAreReportedConnected() {
        connect(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true);
        assertTrue(controller.getHeadphonesConnectedState());
    }

    @Test
    public void otherDevicesLeaveTheFlagAndRemovingHeadphonesClearsIt() {
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        connect(speaker, true);
        assertFalse(controller.getHeadphonesConnectedState());
        connect(headphones, true);
        connect(speaker, false);
        assertTrue(controller.getHeadphonesConnectedState());
        connect(headphones, false);
        assertFalse(controller.getHeadphonesConnectedState());
    }

    @Test
    public void settingChangeAndDeviceChangeCallTheHost() {
        // A brightness change, not only a volume change, is expected to reach the callback.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        assertEquals(1, volumeCallbacks);
        connect(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), true);
        assertEquals(2, volumeCallbacks);
    }

    @Test
    public void requestsAndAbandonsTransientFocus() {
        controller.requestAudioFocus();
        ShadowAudioManager.AudioFocusRequest request = shadowAudio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
        controller.abandonAudioFocus();
        // Abandoning must hand back the very request object that was granted.
        assertSame(request.audioFocusRequest, shadowAudio.getLastAbandonedAudioFocusRequest());
    }
}
