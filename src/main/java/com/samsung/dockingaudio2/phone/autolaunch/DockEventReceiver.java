/*
 * Reacts to charger and Bluetooth broadcasts to start and end docked audio. On power connected
 * with auto launch on, it opens the home screen and reconnects the last-used A2DP address; if
 * there is no such address, or the reconnect fails, it starts LaunchAppService to scan. On power
 * disconnected with music-on off, it disconnects each connected A2DP device. An ACL connection
 * stores the connected device's address and adjusts volume. If no A2DP device is found yet, it
 * sets a static flag so the next bond state change retries the lookup after a delay.
 */
package com.samsung.dockingaudio2.phone.autolaunch;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.samsung.dockingaudio2.phone.AudioVolumeHelper;
import com.samsung.dockingaudio2.phone.DockingAudioApplication;
import com.samsung.dockingaudio2.phone.activities.HomeActivity;
import com.samsung.dockingaudio2.phone.activities.PickUpDeviceDialog;
import com.samsung.dockingaudio2.phone.bt.BTConnectManager;
import com.samsung.dockingaudio2.phone.bt.BluetoothA2dpConnectHelper;
import com.samsung.dockingaudio2.phone.util.Log;

public class DockEventReceiver extends BroadcastReceiver {

	// Set when an ACL connection had no A2DP device yet; handled on the next bond state change
	private static boolean isWaitingForBond = false;

	/**
	 * Same text as the key of that name in LaunchAppService; the launch intent carries it as true.
	 */
	private static final String KEY_START_FROM_SERVICE = "key-start-from-service";

	/**
	 * Static so the runnable posted on a bond change can still reach it after onReceive returns.
	 * Each handled bond change replaces it.
	 */
	private static AudioVolumeHelper audioVolumeHelper = null;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			boolean auto_connect = PreferenceManager
					.getDefaultSharedPreferences(context).getBoolean(
							"pref_auto_launch", false);
			if (auto_connect) {
				Log.d("Launch activity");
				Intent activityIntent = new Intent(
						context.getApplicationContext(), HomeActivity.class);
				// NEW_TASK is required when starting an activity from a receiver context.
				// SINGLE_TOP reuses a home screen already on top.
				activityIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.putExtra(KEY_START_FROM_SERVICE, true);
				context.startActivity(activityIntent);
				String lastUsedDevAddress = PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								BluetoothA2dpConnectHelper.KEY_LAST_USED_BT_ADDRESS, null);
				Log.d("lastUsedDevAddress= " + lastUsedDevAddress);
				// Any scan is stopped and a pickup dialog told to cancel before connecting. A
				// running LaunchAppService also stops itself on that cancel broadcast.
				BTConnectManager.getInstance(context.getApplicationContext())
						.stopScan();
				context.sendBroadcast(new Intent(
						PickUpDeviceDialog.PICKUP_DIALOG_CANCELED));
				// No saved address means no device has been recorded yet, so the service scans and
				// lets the user pick one.
				if (lastUsedDevAddress == null) {
					Intent checkService = new Intent(context,
							LaunchAppService.class);
					context.startService(checkService);
				} else {
					new BluetoothA2dpConnectHelper(
							context.getApplicationContext()).ConnectA2DP(
							new BluetoothA2dpConnectHelper.A2DPConnectReceiver() {

								@Override
								public void onA2dpConnectSuccess(
										BluetoothDevice[] device) {
									context.sendBroadcast(new Intent(
											LaunchAppService.ACTION_CONNECTION_SUCCESSFUL));
								}

								@Override
								public void onA2dpConnectFail(BluetoothDevice dev) {
									context.sendBroadcast(new Intent(
											LaunchAppService.ACTION_CONNECTION_FAILED));
									// After reporting the failure, it falls back to the
									// scan-and-pick service.
									Intent checkService = new Intent(context,
											LaunchAppService.class);
									context.startService(checkService);
								}
							}, lastUsedDevAddress);
				}
			}
		} else if (Intent.ACTION_POWER_DISCONNECTED
				.equals(intent.getAction())) {
			boolean play_audio = PreferenceManager
					.getDefaultSharedPreferences(
							context.getApplicationContext()).getBoolean(
							"pref_music_on", false);
			// Acts only when the music-on preference is off; with it on, undocking leaves
			// connections as they are.
			if (!play_audio) {
				BTConnectManager.getInstance(context.getApplicationContext())
						.stopScan();
				context.sendBroadcast(new Intent(
						PickUpDeviceDialog.PICKUP_DIALOG_CANCELED));
				final BluetoothA2dpConnectHelper helper = new BluetoothA2dpConnectHelper(
						context.getApplicationContext());
				helper.getA2DPConnectedDevice(new BluetoothA2dpConnectHelper.A2DPConnectReceiver() {

					@Override
					public void onA2dpConnectSuccess(
							BluetoothDevice[] connecteddevice) {
						if (connecteddevice != null
								&& connecteddevice.length != 0) {
							// For each device: disconnect, announce that audio is becoming noisy,
							// and ask the app to close. The close broadcast is sent once per
							// device.
							for (BluetoothDevice device : connecteddevice) {
								helper.disConnectBluetoothDevice(device, null);
								// A SecurityException from the noisy broadcast is only printed, so
								// the close broadcast still goes out.
								try {
									context.sendBroadcast(new Intent(
											AudioManager.ACTION_AUDIO_BECOMING_NOISY));
								} catch (SecurityException e) {
									e.printStackTrace();
								}
								context.sendBroadcast(new Intent(
										DockingAudioApplication.INTENT_CLOSE_APP));
							}
						}
					}

					@Override
					public void onA2dpConnectFail(BluetoothDevice dev) {
					}
				});
			}
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent
				.getAction())) {
			Log.d("Bluetooth device found. Checking if it's Audio Dock");
			BTConnectManager.getInstance(context.getApplicationContext())
					.stopScan();
			BluetoothA2dpConnectHelper helper = new BluetoothA2dpConnectHelper(
					context.getApplicationContext());
			helper.getA2DPConnectedDevice(new BluetoothA2dpConnectHelper.A2DPConnectReceiver() {

				@Override
				public void onA2dpConnectSuccess(BluetoothDevice[] dev) {
					// An empty result or a failure means the link is not yet an A2DP connection,
					// so the bond branch retries later.
					if (dev == null || dev.length == 0) {
						isWaitingForBond = true;
					} else {
						// commit() writes synchronously. When several devices are connected, only
						// the first one's address is stored.
						PreferenceManager
								.getDefaultSharedPreferences(
										context.getApplicationContext())
								.edit()
								.putString(BluetoothA2dpConnectHelper.KEY_LAST_USED_BT_ADDRESS,
										dev[0].getAddress()).commit();
						Log.d("Write lastUsedDevAddress= " + dev[0].getAddress());
						new AudioVolumeHelper(context).adjustOnConnect();
					}
				}

				@Override
				public void onA2dpConnectFail(BluetoothDevice dev) {
					isWaitingForBond = true;
				}
			});
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent
				.getAction())) {
			if (isWaitingForBond) {
				// Clearing the flag first means each waiting ACL event schedules only one delayed
				// lookup.
				isWaitingForBond = false;
				Log.d("Bluetooth device bound state changed");
				audioVolumeHelper = new AudioVolumeHelper(context);
				// The Handler uses the looper of the thread running onReceive. The lookup and
				// volume adjustment run 1500 ms after the bond change.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						BluetoothA2dpConnectHelper helper = new BluetoothA2dpConnectHelper(
								context.getApplicationContext());
						helper.getA2DPConnectedDevice(new BluetoothA2dpConnectHelper.A2DPConnectReceiver() {

							@Override
							public void onA2dpConnectSuccess(
									BluetoothDevice[] connecteddevice) {
								if (connecteddevice != null
										&& connecteddevice.length != 0) {
									if (audioVolumeHelper != null) {
										audioVolumeHelper.adjustOnConnect();
									}
								}
							}

							@Override
							public void onA2dpConnectFail(BluetoothDevice dev) {
							}
						});
					}
				}, 1500);
			}
		}
	}
}
