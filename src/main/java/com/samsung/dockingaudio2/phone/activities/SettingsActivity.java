/*
 * Preference screen for the dock app that stores its choices in the default SharedPreferences.
 * Theme and an optional debug locale are applied before the preference list is built. Each
 * preference tap either opens an image picker or shows one of the numbered dialogs built in
 * onCreateDialog. A picked image passes type and size checks in onActivityResult, then
 * ResizeAndSaveImage scales it off the UI thread behind a progress dialog and records its source
 * path so the same image is not redone; actionKey, set before the picker opens, chooses wallpaper
 * or background at every step. While resumed, the screen reapplies brightness, listens for
 * brightness broadcasts and runs a 20-second idle timer, all undone in onPause.
 */
package com.samsung.dockingaudio2.phone.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.samsung.dockingaudio2.phone.DockingAudioApplication;
import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.WallpaperHelper;
import com.samsung.dockingaudio2.phone.bt.BluetoothA2dpConnectHelper;
import com.samsung.dockingaudio2.phone.bt.BluetoothA2dpConnectHelper.A2DPConnectReceiver;
import com.samsung.dockingaudio2.phone.dialog.CustomAlertDialog;
import com.samsung.dockingaudio2.phone.dialog.CustomAudioDialog;
import com.samsung.dockingaudio2.phone.dialog.CustomBrightnessDialog;
import com.samsung.dockingaudio2.phone.dialog.CustomLicenseDialog;
import com.samsung.dockingaudio2.phone.dialog.CustomListDialog;
import com.samsung.dockingaudio2.phone.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Upper bound in bytes on the picked file's length; onActivityResult rejects anything longer
	 * with a toast.
	 */
	private static final long MAX_IMAGE_SIZE = 7990272L; 	// Max file size
	private static final String PREF_LANG_NAMES = "pref_lang_names";
	/**
	 * Request code for the image picker; onActivityResult does not compare it, only resultCode.
	 */
	private static final int PICK_FROM_FILE = 2;
	private static final String PREF_VERSION = "pref_version";
	/**
	 * WALLPAPER and BACKGROUND are the values stored in actionKey and switched on after the pick
	 * and inside the resize task.
	 */
	private static final int WALLPAPER = 2;
	private static final int BACKGROUND = 1;
	/**
	 * Written just before showGallery and read later by onActivityResult and by both the
	 * background and UI-thread steps of ResizeAndSaveImage, so it must still name the target when
	 * the task finishes.
	 */
	private int actionKey;
	public static final String APP_PREFERENCE_NAME = "AudioDock_Preferences";
	public static final String APP_PREFERENCE_CLOCK = "Preference_clock";
	/**
	 * The only message kind posted to mSwitchToHome; removeMessages with this id cancels a pending
	 * idle close.
	 */
	private static final int SWITCH_MESSAGE_ID = 12334231;
	/**
	 * Ids passed to showDialog. Each dialog is built in onCreateDialog the first time its id is
	 * shown; later showings reuse the same dialog.
	 */
	private static final int DIALOG_WALLPAPER = 2;
	private static final int DIALOG_AUDIO = 8;
	private static final int DIALOG_THEME = 7;
	private static final int DIALOG_STANDBY = 6;
	private static final int DIALOG_CLEAR = 5;
	private static final int DIALOG_NAME = 4;
	private static final int DIALOG_LICENCE = 3;
	private static final int DIALOG_BRIGHTNESS = 1;
	/**
	 * Reset to false before each resize and set when the "Preparing image" dialog is cancelled. If
	 * it is true when the task finishes, the scaled bitmap is dropped unsaved.
	 */
	private boolean isCancelClicked = false;
	/**
	 * Bluetooth address of the first connected A2DP device, used as the preference key under which
	 * its alias is stored.
	 */
	private String mDeviceAddress;
	private EditText mNameText;
	private SharedPreferences pref;
	private BroadcastReceiver mReceiver;
	private Dialog location_dlg;
	/**
	 * Theme value read when the theme dialog is built, compared on dismiss to detect a change.
	 */
	private String mOldTheme;
	/**
	 * Can be null if the layout has no pref_music_on; the audio cancel listener checks for that.
	 */
	private CheckBoxPreference audioCheck;
	private Uri mImageCaptureUri;
	/**
	 * Path of the last accepted image; saved as the *_path_old value only after the scaled copy is
	 * written.
	 */
	private String imagePath = "";
	/**
	 * Broadcast action that triggers changeBright; senders must use this exact string.
	 */
	private final String ACTION_CHANGE_BRIGHT = "ACITON_CHANGE_BRIGHT";
	/**
	 * Registered in onResume and unregistered in onPause, so brightness broadcasts are only acted
	 * on while the screen is in front.
	 */
	private BroadcastReceiver brightReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null &&
					intent.getAction() != null &&
					ACTION_CHANGE_BRIGHT.equals(intent.getAction())){
				changeBright();
			}
		}
	};


	/**
	 * Theme must be set before super.onCreate so the window uses it, and the locale before
	 * addPreferencesFromResource so preference titles load in the chosen language.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// ########################## Theme setting
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		applyTheme(this);
		// ################### end theme

		super.onCreate(savedInstanceState);
		// ########### Language
		setLocale(this);
		// ###################### end language

		addPreferencesFromResource(R.xml.main_pref);
		// The language picker preferences are added only when the debug resource flag is on, the
		// same flag that gates setLocale.
		if(getResources().getBoolean(R.bool.debug_language_menu_selection)){
			addPreferencesFromResource(R.xml.lang_pref_debug);
		}

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Finishes this screen on the app-wide close broadcast; unregistered in onDestroy.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				finish();
			}
		};
		registerReceiver(mReceiver, new IntentFilter(DockingAudioApplication.INTENT_CLOSE_APP));

		audioCheck = (CheckBoxPreference) getPreferenceManager().findPreference("pref_music_on");

		// Get version
		Preference version = findPreference(PREF_VERSION);
		// Shows the installed versionName as the summary; if the package lookup fails the summary
		// is cleared.
		if (version != null) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version.setSummary(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				version.setSummary(null);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.PreferenceScreen,
	 * android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();

		// Each branch matches one preference key; unmatched keys do nothing, and true is returned
		// for every key so the click counts as handled.
		if (key.equals("set_wallpaper")) {
			actionKey = WALLPAPER; // wallpaper
			showGallery();
			
		} else if (key.equals("backgroud_image")) {
			actionKey = BACKGROUND;     // Background
			showGallery();
			
		} else if (key.equals("brightness")) {
			showDialog(DIALOG_BRIGHTNESS);
		} else if (key.equals("pref_location")) {
			Intent intent = new Intent(this, LocationActivity.class);
			startActivity(intent);
			
		} else if (key.equals("pref_audio_name")) {
			showDialog(DIALOG_NAME);
		} else if (key.equals("pref_licence")) {
			showDialog(DIALOG_LICENCE);
		} else if (key.equals("pref_clear_data")) {
			showDialog(DIALOG_CLEAR);
		} else if (key.equals("pref_wallpaper_wait_time")) {
			showDialog(DIALOG_STANDBY);
		} else if (key.equals("pref_theme")) {
			showDialog(DIALOG_THEME);
		} else if (key.equals("pref_music_on")) {
			// The checkbox has already toggled and saved its new state when this runs, so true
			// means it was just turned on; the audio dialog appears only then.
			boolean isEnabled = pref.getBoolean("pref_music_on", false);
			// When you put a check on pref_music_on
			if (isEnabled) {
				showDialog(DIALOG_AUDIO);
			}
		}
		return true;

	}

	/**
	 * Opens a chooser for any image content; the picked item comes back through onActivityResult.
	 */
	private void showGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the stored brightness on every resume and then listens for
		// ACTION_CHANGE_BRIGHT so it can be reapplied while visible. Both are undone in onPause.
		changeBright();
		enableBrightReceiver();
		// Starts the idle timer, which counts only while Settings is in front. Touches restart it
		// through dispatchTouchEvent.
		delaySwitching();
		// Enabled only when the A2DP query reports at least one connected device, since the name
		// dialog needs a device address.
		final Preference prefAudioName = findPreference("pref_audio_name");
		new BluetoothA2dpConnectHelper(this).getA2DPConnectedDevice(new A2DPConnectReceiver() {
			
			@Override
			public void onA2dpConnectSuccess(BluetoothDevice[] device) {
				if(device==null || device.length==0){
					prefAudioName.setEnabled(false);
				}else{
					prefAudioName.setEnabled(true);
				}
			}
			
			@Override
			public void onA2dpConnectFail(BluetoothDevice device) {
				prefAudioName.setEnabled(false);
			}
		});
		// Listens for the language key so a change relaunches the screen; removed again in
		// onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	private void changeBright(){
		// Falls back to 0.5 when no brightness is stored, so this screen always overrides the
		// system brightness, unlike WallpaperActivity.
		float bright = pref.getFloat("brightness_value", 0.5F);
		Window window = getWindow();
		if (window != null) {
			android.view.WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = bright;
			Log.d(SettingsActivity.class.getSimpleName() +" : screenBrightness = " +lp.screenBrightness);
			window.setAttributes(lp);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		disableBrightReceiver();
		// Drops a pending idle close so the screen is not finished while in the background.
		mSwitchToHome.removeMessages(SWITCH_MESSAGE_ID);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	private void enableBrightReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHANGE_BRIGHT);
		registerReceiver(brightReceiver, filter);
	}

	private void disableBrightReceiver(){
		if(brightReceiver != null){
			// Relies on onResume having registered the receiver; the two calls stay paired through
			// the lifecycle.
			unregisterReceiver(brightReceiver);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves everything unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		mImageCaptureUri = data.getData();
		if (mImageCaptureUri != null) {
			ContentResolver cR = getContentResolver();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The resolver's MIME type is turned into an extension, e.g. image/jpeg gives jpg,
			// which the pattern below accepts; an unknown type yields null and a toast.
			String type = mime.getExtensionFromMimeType(cR.getType(mImageCaptureUri));
			if (type == null) { // no known extension for this MIME type
				String msg = getResources().getString(R.string.msg_unsupportable_file_type);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			// Anchored match on all-lowercase or all-uppercase extensions only; a mixed-case value
			// such as Jpg is rejected.
			Pattern regexp = Pattern.compile("^(jpg|png|gif|bmp|jpeg|JPG|PNG|GIF|BMP|JPEG)$");
			Matcher matcher = regexp.matcher(type);
			if (!matcher.matches()) {
				String msg = getResources().getString(R.string.msg_unsupportable_file_type);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			// Falls back to the URI's own path when MediaStore gives no file path; a path naming
			// no file has length 0 and so passes the size check.
			imagePath = getRealPathFromURI(mImageCaptureUri);
			if (imagePath == null) {
				imagePath = mImageCaptureUri.getPath();
			}
			if (imagePath == null) {
				return;
			}
			File imageFile = new File(imagePath);
			long imageSize = imageFile.length();
			Log.d("Selected image size: " + imageSize);
			// E.g. a file of 8,000,000 bytes exceeds the limit and is refused before any decoding
			// starts.
			if (imageSize > MAX_IMAGE_SIZE) {
				String msg = getResources().getString(R.string.msg_file_too_large);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Cleared before each new task so a cancel from an earlier resize does not drop this
			// result.
			isCancelClicked = false;
			switch (actionKey) {
			case BACKGROUND:
				// Skips the resize when this path is the one already saved for the chosen target;
				// the task repeats the same check.
				String old_path_b = pref.getString("background_path_old", "");
				if (!imagePath.equals(old_path_b)) // Meaning this is new image
					new ResizeAndSaveImage().execute(imagePath);
				break;
			case WALLPAPER:
				// Check if image exists, no need to process the same again
				String old_path = pref.getString("wallpaper_path_old", "");
				if (!imagePath.equals(old_path)) // Meaning this is new image
					new ResizeAndSaveImage().execute(imagePath);
				break;
			}
		}
	}

	/**
	 * Returns the file path stored in MediaStore for the URI, or null when the query returns no
	 * cursor, no row or no data column. managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// getColumnIndex gives -1 when the column is absent, and moveToFirst fails on an empty
			// cursor; either leaves res null.
			if (column_index >= 0 && cursor.moveToFirst())
				res = cursor.getString(column_index);
		}
		return res;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (id) {
		case DIALOG_BRIGHTNESS:
			final CustomBrightnessDialog dialog_brightness = new CustomBrightnessDialog(this);
			dialog_brightness.setTitle(R.string.title_brightness);
			dialog_brightness.setCancelable(true);
		    dialog = dialog_brightness;
			break;
		case DIALOG_LICENCE:
			CustomLicenseDialog dialog_license = new CustomLicenseDialog(this);
			dialog_license.setTitle(R.string.licence);
			dialog_license.setCancelable(true);
			dialog = dialog_license;
			break;
		// Cancelling only sets isCancelClicked; the resize keeps running and its result is dropped
		// in onPostExecute.
		case DIALOG_WALLPAPER:
			View progress_dialog = li.inflate(R.layout.dialog_wallp, null, false);
			dialog = new AlertDialog.Builder(this).setView(progress_dialog).setTitle("Preparing image").setCancelable(true).create();
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isCancelClicked = true;
				}
			});
			break;
		case DIALOG_NAME:
			View view = li.inflate(R.layout.dialog_name, null, false);
			mNameText = (EditText) view.findViewById(R.id.text_name);
			// Fills mNameText from the stored alias once the asynchronous device query answers.
			getAlias();
			dialog = new AlertDialog.Builder(this).setTitle(R.string.title_name).setCancelable(true).setView(view)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editor editor = pref.edit();
							// Stores the typed alias under the connected device's address.
							editor.putString(mDeviceAddress, mNameText.getText().toString());
							editor.commit();
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Reloads the stored alias so edits abandoned with Cancel do not show
							// on the next opening of this reused dialog.
							getAlias();
						}
					}).create();
			break;
		case DIALOG_CLEAR: 
			CustomAlertDialog dialog_clear = new CustomAlertDialog(this);
			dialog_clear.setTitle(R.string.dlg_clear_data);
			dialog_clear.setCancelable(true);
			dialog_clear.setMessage(R.string.msg_data_clear);
			dialog_clear.setNegativeButton(R.string.btn_cancel, null);
			dialog_clear.setPositiveButton(R.string.btn_ok, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Wipes every default preference, including saved image paths and theme, then
					// relaunches so the screen rebuilds from defaults.
					pref.edit().clear().commit();
					Toast.makeText(getApplicationContext(), "Data cleared", Toast.LENGTH_SHORT).show();
					relaunch();
				}
			});
			dialog = dialog_clear;
			break;
		case DIALOG_STANDBY:			
			String[] standby_names = getResources().getStringArray(R.array.wallpaper_wait_time_names);
			String[] standby_codes = getResources().getStringArray(R.array.wallpaper_wait_time_values);
			dialog = new CustomListDialog(this, standby_names, standby_codes, "pref_wallpaper_wait_time");
			break;
		case DIALOG_THEME:
			String[] theme_names = getResources().getStringArray(R.array.theme_names);
			String[] theme_values = getResources().getStringArray(R.array.theme_values);
			// Captured when the dialog is built; on dismiss a different stored value returns
			// RESULT_OK with extra Theme=true and closes this screen.
			mOldTheme = pref.getString("pref_theme", "1");
			CustomListDialog dialog_theme = new CustomListDialog(this, theme_names, theme_values,
					"pref_theme");
			dialog_theme.setTitle(R.string.title_theme);
			dialog_theme.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					String theme = pref.getString("pref_theme", "1");
					if (!theme.equals(mOldTheme)) {
						Intent intent = new Intent();
						intent.putExtra("Theme", true);
						setResult(RESULT_OK, intent);
						finish();
						return;
					}
				}
			});
			dialog = dialog_theme;
			break;
		case DIALOG_AUDIO:
			CustomAudioDialog dialog_audio = new CustomAudioDialog(this);
			dialog_audio.setTitle(R.string.play_music);
			dialog_audio.setCancelable(true);
			dialog_audio.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the audio dialog turns pref_music_on back off, both in storage
					// and on the visible checkbox.
					Editor editor = pref.edit();
					editor.putBoolean("pref_music_on", false);
					editor.commit();
					if (audioCheck != null) audioCheck.setChecked(false);
				}

			});

			dialog = dialog_audio;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void relaunch() {
		final Intent intent = getIntent();
		// setFlags replaces every flag on the reused intent with NO_ANIMATION; with
		// overridePendingTransition(0, 0) after finish, the restart shows no transition while the
		// new onCreate reapplies theme and locale.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the debug language key triggers a relaunch, so setLocale runs again with the new
		// value.
		if(PREF_LANG_NAMES.equals(key)){
			relaunch();
		}
	}
	
	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground scales the image,
	 * and onPostExecute writes the file and records the source path unless the dialog was
	 * cancelled or scaling gave null.
	 */
	private class ResizeAndSaveImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_WALLPAPER);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
			String path = "";
			// With no argument the path stays empty and is still compared to the stored path.
			if (params.length > 0) {
				path = params[0];
			}
			// Skip processing if the image is the one already saved
			String old_path = "";
			switch (actionKey) {
			case BACKGROUND: 
				old_path = pref.getString("background_path_old", ""); 
				break;
			case WALLPAPER: 
				old_path = pref.getString("wallpaper_path_old", "");
				break;
			}
			if (!path.equals(old_path)) {
				bm = WallpaperHelper.prepareWallpaper(getApplicationContext(), path);				
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Dismissed before the checks so the progress dialog closes on every outcome.
			dismissDialog(DIALOG_WALLPAPER);
			if (isCancelClicked) { // Cancel was clicked
				return;
			}
			else if (result == null) {
				return;
			}
			// A local copy shadows the field but reads the same default preferences.
			SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Editor editor = pref.edit();
			switch (actionKey) {
			case BACKGROUND:
				String saved_b = WallpaperHelper.getFullSavedPath(WallpaperHelper.SCALED_BACKGROUND);
				if (WallpaperHelper.saveToTempFile(result, saved_b)) {
					// The source path is recorded only when the save succeeded, so a failed save
					// can be retried with the same image.
					editor.putString("background_path_old", imagePath);
					editor.commit();
				}
				break;
			case WALLPAPER: 
				String saved = WallpaperHelper.getFullSavedPath(WallpaperHelper.SCALED_WALLPAPER);
				if (WallpaperHelper.saveToTempFile(result, saved)) {
					editor.putString("wallpaper_path_old", imagePath);
					editor.commit();
				}
				break;
			}
		}
	}

	private void getAlias() {
		BluetoothA2dpConnectHelper helper = new BluetoothA2dpConnectHelper(this);
		helper.getA2DPConnectedDevice(new A2DPConnectReceiver() {
			
			@Override
			public void onA2dpConnectSuccess(BluetoothDevice[] device) {
				if(device==null || device.length==0){
					Toast.makeText(SettingsActivity.this, "Device isn't connected", Toast.LENGTH_SHORT).show();
					return;
				}else{
					// Only the first connected device is used.
					mDeviceAddress = device[0].getAddress();
					// Shows the stored alias, or an empty field if this device has none.
					mNameText.setText(pref.getString(mDeviceAddress, ""));
				}
			}
			
			@Override
			public void onA2dpConnectFail(BluetoothDevice device) {
				Toast.makeText(SettingsActivity.this, "Device isn't connected", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sets the Brown theme when pref_theme is "1" or the screen is xlarge; otherwise the manifest's
	 * theme stays. Call it before super.onCreate.
	 */
	public static void applyTheme(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean xlarge = activity.getResources().getBoolean(R.bool.screen_xlarge);
		if (pref.getString("pref_theme", "1").equals("1") || xlarge)
			activity.setTheme(R.style.Theme_Brown);
	}

	public static void setLocale(Context ctx) {
		boolean isDebugLanguageMenuEnabled = ctx.getResources().getBoolean(R.bool.debug_language_menu_selection);
		if(isDebugLanguageMenuEnabled){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			if(preferences != null){
				// Value is either a two-letter language or language_COUNTRY; e.g. pt_BR gives
				// Locale("pt", "BR") from characters 0-1 and 3-4.
				String lang_name = preferences.getString(PREF_LANG_NAMES, "en");
				Locale locale;
				if(lang_name.length() ==2){
					locale = new Locale(lang_name);
				}else {
					locale = new Locale(lang_name.substring(0, 2), lang_name.substring(3, 5));
				}
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				// The new Configuration carries only the locale, and it is applied to this
				// context's resources.
				ctx.getResources().updateConfiguration(config, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
		// The event is still dispatched normally; each finger lift then restarts the idle timer,
		// and false is returned whatever the views did.
		super.dispatchTouchEvent(ev);
		if(ev.getAction() == MotionEvent.ACTION_UP){
			delaySwitching();
		}
		return false;
	};

	private void delaySwitching() {
		// Extra-large screens never auto-close; removing first keeps at most one pending close,
		// which fires 20 000 ms after the last lift.
		if(!getResources().getBoolean(R.bool.screen_xlarge)){
			mSwitchToHome.removeMessages(SWITCH_MESSAGE_ID);
			Message m = new Message();
			m.what = SWITCH_MESSAGE_ID;
			mSwitchToHome.sendMessageDelayed(m, 20*1000);
		}
	}

	/**
	 * Created with the activity on the UI thread, so its messages run there; any message it
	 * receives finishes the screen.
	 */
	private Handler mSwitchToHome = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
}
