/*
 * Saves the music stream volume when a connection starts and raises it to the maximum, then on
 * disconnect puts the saved level back, but only while the volume is still at the maximum.
 * adjustOnConnect must run before adjustOnDisconnect for a saved level to exist; the two share it
 * through the default shared preferences.
 */
package com.samsung.dockingaudio2.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.samsung.dockingaudio2.phone.util.Log;

public class AudioVolumeHelper {

	Context mContext;
	AudioManager mAudioManager;
	SharedPreferences mPreferences;

	private static final String KEY_VOL_GENERAL = "key-vol-gen";
	private static final String KEY_VOL_BT = "key-vol-bt";

	public AudioVolumeHelper(Context ctx) {
		mContext = ctx;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void adjustOnConnect() {
		int volCurr = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mPreferences.edit().putInt(KEY_VOL_GENERAL, volCurr).commit();
		Log.d("Save current vol (key-vol-gen): " + volCurr);

		setToMaxVolume();
	}

	public void adjustOnDisconnect() {
		int volCurr = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (volCurr == volMax) {
			// -1 means no level was ever saved, so nothing is restored; example: saved 7, max 15,
			// current 15 sets the volume to 7, while current 12 leaves it alone.
			int volTarget = mPreferences.getInt(KEY_VOL_GENERAL, -1);
			if (volTarget != -1) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volTarget, 0);
				Log.d("Replace by vol (key-vol-gen): " + volTarget);
			}
		}
	}

	private void setToMaxVolume() {
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
}
