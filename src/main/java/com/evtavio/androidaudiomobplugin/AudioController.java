/*
 * Connects Android audio services to a Unity player. It reads and sets the music stream volume as
 * a 0–1 fraction, tracks whether wired or Bluetooth A2DP headphones are attached, and requests or
 * releases transient audio focus. setAudioManager must run first, because the other methods use
 * the AudioManager and maximum volume it stores. Audio device changes and changes under the system
 * settings URI both go through notifyVolumeChanged, which posts the callback from setCallbacks to
 * the Unity activity's UI thread.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

class AudioController extends ContentObserver {

	private AudioManager audioManager = null;
	private AudioFocusRequest audioFocusRequest = null;
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;

	private AudioDeviceCallback audioDeviceCallback;
	private boolean areHeadphonesConnected = false;

	private static Runnable volumeChangedCallback;
	private int maxVolume = 0;

	public AudioController() {
		// With a null Handler, onChange is not posted to any particular looper.
		super(null);
	}
	
	public void setAudioManager(Context context) {
		// A repeated setup drops the earlier registrations, so the callbacks do not pile up.
		if (audioManager != null) {
			audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
			context.getContentResolver().unregisterContentObserver(this);
		}

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		setupAudioDeviceCallback();
		// Read once here; getDeviceVolume divides by it and setDeviceVolume scales by it.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);

		// Watching the whole system settings URI and its descendants means any setting change,
		// volume included, triggers onChange.
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);

		// On Android O and later, requestAudioFocus skips the request until this listener exists.
		audioFocusChangeListener = this::onAudioFocusChange;
	}

	public void setCallbacks(Runnable volumeChanged) {
		// The field is static, so the callback set last by any instance is the one every instance
		// invokes.
		AudioController.volumeChangedCallback = volumeChanged;
	}

	public boolean getHeadphonesConnectedState() {
		return areHeadphonesConnected;
	}

	public float getDeviceVolume() {
		// For example, a stream volume of 7 with a maximum of 15 gives about 0.467.
		return (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
	}

	public void setDeviceVolume(float volume) {
		// Values outside 0–1 are ignored rather than clamped.
		if (volume < 0) return;
		if (volume > 1) return;

		// Rounding up turns any nonzero fraction into at least one step: 0.3 × 15 = 4.5 becomes 5.
		// FLAG_SHOW_UI shows the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil((double) volume * maxVolume), AudioManager.FLAG_SHOW_UI);
	}

	public void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusChangeListener != null) {
				// Each call builds a new request and keeps it in audioFocusRequest so that
				// abandonAudioFocus can release it later.
				audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setOnAudioFocusChangeListener(audioFocusChangeListener)
					.build();
				audioManager.requestAudioFocus(audioFocusRequest);
			}
		}
		else {
			audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	public void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// There is nothing to release if focus was never requested on this path.
			if (audioFocusRequest == null) {
				return;
			}
			audioManager.abandonAudioFocusRequest(audioFocusRequest);
		}
		else {
			if (audioFocusChangeListener == null) {
				return;
			}
			audioManager.abandonAudioFocus(audioFocusChangeListener);
		}
	}

	private void setupAudioDeviceCallback() {
		try {
			audioDeviceCallback = new AudioDeviceCallback() {

				@Override
				public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
					try {
						// A route change is reported to Unity as a volume change.
						notifyVolumeChanged();
						for (AudioDeviceInfo device : addedDevices) {
							// Only these two device types set the flag; other devices leave it
							// unchanged.
							if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
								areHeadphonesConnected = true;
							}
						}
					} catch (Exception e) {
						Log.i("Evtavio", "Failed to add an audio device: " + e.getMessage());
					}
				}

				@Override
				public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
					try {
						notifyVolumeChanged();
						for (AudioDeviceInfo info : removedDevices) {
							if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
								// Removing any one such device clears the flag, whatever other
								// headphones remain attached.
								areHeadphonesConnected = false;
							}
						}
					} catch (Exception e) {
						Log.i("Evtavio", "Failed to remove an audio device: " + e.getMessage());
					}
				}
			};
		} catch (Exception e) {
			Log.i("Evtavio", "Failed to find an audio device: " + e.getMessage());
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		notifyVolumeChanged();
	}

	private void notifyVolumeChanged() {
		// The executor runs each task through runOnUiThread on the current Unity activity.
		Executor executor = UnityPlayer.currentActivity::runOnUiThread;

		// If no callback has been registered, the notification is dropped.
		if (AudioController.volumeChangedCallback == null) { return; }

		executor.execute(volumeChangedCallback);
	}

	private void onAudioFocusChange(int focusChange) {
	}
}
