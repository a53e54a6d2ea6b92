/*
 * Builds and shows a picker of installed music apps when the layout's launch button is pressed.
 * showDialogForAvailableMusicApps gathers candidate package names from three sources: activities
 * that view audio files (minus a resource list of packages to hide), activities answering the
 * music-player action, and a resource list of known players. It then keeps only launcher
 * activities whose package matches one of those names. Each match becomes a map in playersList,
 * which showDialog hands to MusicAppDialog. The fragment must be attached when the button is
 * pressed, since every query goes through getActivity().
 */
package com.samsung.dockingaudio2.phone.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.dialog.MusicAppDialog;
import com.samsung.dockingaudio2.phone.dialog.StyledDialog;
import com.samsung.dockingaudio2.phone.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicAppFragment extends Fragment {

	/**
	 * Rebuilt on each picker request; each map holds APP_NAME, APP_ICON, PACKAGE and NAME and goes
	 * to MusicAppDialog as-is.
	 */
	private ArrayList<HashMap<String, Object>> playersList;

	private boolean isMusicAppDialogShowing;
	
	private StyledDialog musicAppDialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_musicapps, container, false);

		v.findViewById(R.id.btn_launchMusicApp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogForAvailableMusicApps();
			}
		});

		return v;
	}

	public void showDialogForAvailableMusicApps() {
		// first get all playable audio apps
		Intent tmpPlayerIntent = new Intent();
		tmpPlayerIntent.setAction(Intent.ACTION_VIEW).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		File f = new File("/mnt/sdcard/nothing.mp3");
		tmpPlayerIntent.setDataAndType(Uri.fromFile(f), "audio/*");

		List<ResolveInfo> audioActivities = this.getActivity()
				.getPackageManager()
				.queryIntentActivities(tmpPlayerIntent, 0);

		// put them into a list
		List<String> audioAppPackageList = new ArrayList<String>();

		String[] preDefinedAppsToHide = getResources().getStringArray(
				R.array.pre_defined_app_to_hide);
		// A package from this query is dropped when it contains any pre_defined_app_to_hide entry
		// as a substring; the later two sources are not checked against that list.
		for (ResolveInfo ri : audioActivities) {
			String packageString = ri.activityInfo.packageName;
			boolean wantToAdd = true;
			Log.d("Player:" + ri.activityInfo.packageName + " activity:"
					+ ri.activityInfo.name);
			for (String tmp : preDefinedAppsToHide) {
				if (packageString.contains(tmp)) {
					wantToAdd = false;
					break;
				}
			}
			if (wantToAdd) {
				audioAppPackageList.add(packageString);
			}
		}

		// get all music player
		playersList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hm;
		Log.d("PLAYER list *********************");
		tmpPlayerIntent = new Intent("android.intent.action.MUSIC_PLAYER"); // Intent.ACTION_MUSIC_PLAYER, gone from the SDK
		List<ResolveInfo> activityList = this.getActivity()
				.getPackageManager()
				.queryIntentActivities(tmpPlayerIntent, 0);
		for (ResolveInfo ri : activityList) {
			String packageString = ri.activityInfo.packageName;

			Log.d("Player:" + ri.activityInfo.packageName + " activity:"
					+ ri.activityInfo.name);
			// Packages already gathered are skipped here and in the next loop, so these sources
			// add only new names.
			if (audioAppPackageList.contains(packageString) == false) {
				audioAppPackageList.add(packageString);
			}
		}

		Log.d("Pre defined players*********************");
		String[] preDefinedMusicPlayers = getResources().getStringArray(
				R.array.pre_defined_music_players);
		for (String packageString : preDefinedMusicPlayers) {
			if (audioAppPackageList.contains(packageString) == false) {
				Log.d("Package:" + packageString);
				audioAppPackageList.add(packageString);
			}
		}

		// get the launchable activities of the installed apps
		Intent playerIntent = new Intent(Intent.ACTION_MAIN);
		playerIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		playerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		List<ResolveInfo> activityListPS = this.getActivity()
				.getPackageManager()
				.queryIntentActivities(playerIntent, 0);

		PackageManager normalPackageManager = this.getActivity()
				.getPackageManager();

		// cross check the launchable apps against the player list
		String packageName;
		CharSequence playerName;
		Log.d("Final players**************************");
		// Only launcher activities survive, so a candidate with no launcher entry, such as a
		// pre-defined player that is not installed, produces no row.
		for (ResolveInfo ri : activityListPS) {
			packageName = ri.activityInfo.packageName;
			Log.d("All available packages:" + packageName);
			for (String audioPackageName : audioAppPackageList) {
				// Matching is by substring, so a candidate name also matches any launcher package
				// that contains it.
				if (packageName.contains(audioPackageName)) {
					Log.d("Final player:" + packageName);
					hm = new HashMap<String, Object>();
					// Show application names instead of package name.
					playerName = ri.activityInfo.applicationInfo
							.loadLabel(normalPackageManager);
					hm.put("APP_NAME", playerName);
					hm.put("APP_ICON",
							ri.activityInfo.loadIcon(normalPackageManager));
					hm.put("PACKAGE", ri.activityInfo.packageName);
					hm.put("NAME", ri.activityInfo.name);
					playersList.add(hm);
				}
			}
		}

		showDialog();
	}

	/**
	 * Each call builds a new MusicAppDialog from the current playersList and replaces
	 * musicAppDialog, so onDestroy dismisses only the latest one.
	 */
	private void showDialog() {
		musicAppDialog = new MusicAppDialog(getActivity(), playersList);
		musicAppDialog.show();
		
	}

	@Override
	public void onDestroy() {
		// The picker's window belongs to this activity, so it goes with it.
		if (musicAppDialog != null && musicAppDialog.isShowing())
			musicAppDialog.dismiss();
		super.onDestroy();
	}

}
