/*
 * Application subclass that keeps default startup and defines a public intent action constant.
 */
package com.samsung.dockingaudio2.phone;

import android.app.Application;

public class DockingAudioApplication extends Application {
	public static final String INTENT_CLOSE_APP = "com.samsung.dockingaudio2.phone.close_app";

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
