/*
 * Full-screen saver that shows the scaled wallpaper saved by the settings screen, or a bundled sky
 * image when none can be loaded. While resumed it holds a dim wake lock and applies any stored
 * brightness; a touch or the close-app broadcast finishes it.
 */
package com.samsung.dockingaudio2.phone.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.samsung.dockingaudio2.phone.DockingAudioApplication;
import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.WallpaperHelper;

public class WallpaperActivity extends Activity {

	ImageView mWallpaperBackground;
	Bitmap mBackground;

	PowerManager.WakeLock mWakeLock;
	
	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wallpaper);

		mWallpaperBackground = (ImageView) findViewById(R.id.wallpaper_background);
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				finish();
			}
		};
		registerReceiver(mReceiver, new IntentFilter(DockingAudioApplication.INTENT_CLOSE_APP));
	}

	@Override
	public void onResume() {
		super.onResume();
		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// A new lock is taken on each resume and released in onPause, keeping the screen on but
		// dim while this is shown.
		mWakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Dock_Audio");
		mWakeLock.acquire();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 marks "no value stored"; brightness is changed only when the settings screen saved
		// one.
		float bright = pref.getFloat("brightness_value", -1.0F);
		Window window = getWindow();
		if (window != null) {
			if (bright >= 0) {
				android.view.WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = bright;
				window.setAttributes(lp);
			}
			setWallpaper();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		mWakeLock.release();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The decoded bitmap is recycled only when the activity is destroyed.
		if (mBackground != null)
			mBackground.recycle();
		unregisterReceiver(mReceiver);
	}




	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event closes the saver.
		finish();
		return super.onTouchEvent(event);
	}




	
	private void setWallpaper()
	{
		String full_saved_path = WallpaperHelper.getFullSavedPath(WallpaperHelper.SCALED_WALLPAPER);
		mBackground = WallpaperHelper.getSavedBitmap(full_saved_path);
		// A null bitmap falls back to the bundled sky image.
		if (mBackground == null)
		{
			mWallpaperBackground.setBackgroundResource(R.drawable.img_saver_sky);
		}
		else 
		{
			Drawable d = new BitmapDrawable(mBackground);
			mWallpaperBackground.setBackgroundDrawable(d);
		}
	}
}
