package com.samsung.dockingaudio2.phone.util;

/**
 * The app's log calls, written through android.util.Log under one tag.
 */
public class Log {
	private static final String TAG = "DockingAudio";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		android.util.Log.e(TAG, String.valueOf(msg), tr);
	}
}
