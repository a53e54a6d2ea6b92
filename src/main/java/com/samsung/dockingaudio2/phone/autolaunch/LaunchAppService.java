/*
 * Runs one scan-then-connect attempt for the dock. Each start registers a receiver for the pickup
 * dialog, and the first start begins a short Bluetooth scan. When the scan ends, it fails if
 * nothing was found, or opens PickUpDeviceDialog with the devices found. A device picked there, or
 * an address sent through the bound IConnectionProvider, goes to connectDevice, whose outcome is
 * broadcast before the service stops itself. A cancel from the dialog also stops the service.
 */
package com.samsung.dockingaudio2.phone.autolaunch;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.samsung.dockingaudio2.phone.AudioVolumeHelper;
import com.samsung.dockingaudio2.phone.IConnectionProvider;
import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.activities.PickUpDeviceDialog;
import com.samsung.dockingaudio2.phone.bt.BTConnectManager;
import com.samsung.dockingaudio2.phone.bt.BTDevices;
import com.samsung.dockingaudio2.phone.bt.BluetoothA2dpConnectHelper;
import com.samsung.dockingaudio2.phone.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LaunchAppService extends Service {

	public final static String ACTION_DISCOVERING = "com.samsung.dockingaudio2.phone.discovering";

	private static final int MSG_FINISH_DISCOVERY = 1;

	public static final long WAIT_PICKUP_DEVICE_TIMEOUT = 30000L;

	public static final String ACTION_CONNECTION_SUCCESSFUL = "com.samsung.dockingaudio2.phone.connection_successful";
	public static final String ACTION_CONNECTION_FAILED = "com.samsung.dockingaudio2.phone.connection_failed";

	public static final String NON_SELECTED_DEVICE = "com.samsung.dockingaudio2.phone.nonselected.device";

	/**
	 * Static so isConnectionInProgress() works without an instance. It is set once scanning starts
	 * and cleared on success, failure, cancel and destroy.
	 */
	private static boolean isConnectionInProgress = false;

	private BluetoothAdapter mBtAdapter = null;
	private boolean isReceiverRegistered = false;

	public static final String KEY_START_FROM_SERVICE = "key-start-from-service";

	/**
	 * Keeps a repeated startService call from starting a second scan; onDestroy resets it.
	 */
	private boolean isAlreadyStarted = false;
	private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	private final String TAG = "LaunchAppService";

	@Override
	public IBinder onBind(Intent arg0) {
		return new IConnectionProvider.Stub() {
			@Override
			public void connect(final String address) {
				// Binder calls arrive on a binder thread; the connect needs the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						connectDevice(address);
					}
				});
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Registered before scanning, since the dialog it listens to opens only after the scan
		// ends.
		registerReceiver();

		if (!isAlreadyStarted) {
			isAlreadyStarted = true;
			sendBroadcast(new Intent(LaunchAppService.ACTION_DISCOVERING));
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {
				Log.d("mBtAdapter = null. BT not Support");
				String msg = getResources().getString(R.string.bt_not_available);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				// Without an adapter the attempt fails at once: a failure broadcast, then
				// stopSelf.
				onFailed();
			} else {
				Log.d("Starting launch app service...");

				BTConnectManager.getInstance(getApplicationContext()).startScan(
						BTConnectManager.SHORT_SCAN_TIME,
						ConnectDeviceFoundListener());

				isConnectionInProgress = true;
			}
		}
		// Not sticky: if the process is killed, the attempt is not restarted.
		return Service.START_NOT_STICKY;
	}

	private BTConnectManager.DeviceFoundListener ConnectDeviceFoundListener() {
		return new BTConnectManager.DeviceFoundListener() {

			@Override
			public void onFoundDevice(BluetoothDevice dev) {
			}

			@Override
			public void onFinishedDiscovery() {
				// Single finds are ignored; the full list is read from the manager once discovery
				// ends.
				List<BluetoothDevice> btDevices = BTConnectManager.getInstance(
						LaunchAppService.this).getDevices();
				Log.d("Found Devices = " + btDevices.size());
				if (btDevices.size() == 0) {
					onFailed();
				} else {
					Intent intent = new Intent(LaunchAppService.this,
							PickUpDeviceDialog.class);
					// NEW_TASK is required to start an activity from a service context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Wrapping the list lets it travel as one intent extra under the key
					// "BTDevices".
					BTDevices devices = new BTDevices(btDevices);
					intent.putExtra(
							"BTDevices",
							devices);
					startActivity(intent);
				}
			}

		};
	}

	private final BroadcastReceiver mPickUpDeviceDialogReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PickUpDeviceDialog.PICKUP_DIALOG_DEVICE_SELECTED.equals(action)) {
				Log.d("PICKUP_DIALOG_DEVICE_SELECTED");
				Bundle b = intent.getExtras();
				// A selection broadcast without extras is ignored, and the service keeps waiting.
				if (b != null) {
					String select_address = b
							.getString("device.address");
					connectDevice(select_address);
				}
			} else if (PickUpDeviceDialog.PICKUP_DIALOG_CANCELED.equals(action)) {
				Log.d("PICKUP_DIALOG_CANCELED");
				// A cancel ends the attempt without a failure broadcast; NON_SELECTED_DEVICE
				// reports that nothing was picked.
				isConnectionInProgress = false;
				sendBroadcast(new Intent(NON_SELECTED_DEVICE));
				stopSelf();
			}
		}
	};

	private void registerReceiver() {

		IntentFilter pickUpDeviceFilter = new IntentFilter(
				PickUpDeviceDialog.PICKUP_DIALOG_CANCELED);
		pickUpDeviceFilter.addAction(PickUpDeviceDialog.PICKUP_DIALOG_DEVICE_SELECTED);
		// From Android 13 a runtime receiver must declare whether it is exported. Not exported
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPickUpDeviceDialogReceiver, pickUpDeviceFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPickUpDeviceDialogReceiver, pickUpDeviceFilter);
		}
		isReceiverRegistered = true;
	}

	/** Connects the device with this address and ends the service with the outcome. */
	private void connectDevice(String address) {
		new BluetoothA2dpConnectHelper(getApplicationContext())
				.ConnectA2DP(new BluetoothA2dpConnectHelper.A2DPConnectReceiver() {

					@Override
					public void onA2dpConnectSuccess(
							BluetoothDevice[] dev) {
						onConnected();
					}

					@Override
					public void onA2dpConnectFail(BluetoothDevice dev) {
						onFailed();
					}
				}, address);
	}

	private void onFailed() {
		isConnectionInProgress = false;
		sendBroadcast(new Intent(ACTION_CONNECTION_FAILED));

		stopSelf();
	}

	private void onConnected() {
		// Volume is adjusted for the dock before success is announced.
		new AudioVolumeHelper(this).adjustOnConnect();

		isConnectionInProgress = false;
		Intent intent = new Intent(ACTION_CONNECTION_SUCCESSFUL);
		sendBroadcast(intent);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mBtAdapter != null) {
			// Stops any discovery still running on the adapter when the service goes away.
			mBtAdapter.cancelDiscovery();
		}

		unRegisterReceiver();

		isAlreadyStarted = false;
		isConnectionInProgress = false;
		Log.d("Service destroyed");
	}

	private void unRegisterReceiver() {
		// The flag keeps unregisterReceiver from running when no registration happened, since that
		// call throws IllegalArgumentException for an unknown receiver.
		if (isReceiverRegistered) {
			unregisterReceiver(mPickUpDeviceDialogReceiver);
			isReceiverRegistered = false;
		}
	}

	public static boolean isConnectionInProgress() {
		return isConnectionInProgress;
	}

}
