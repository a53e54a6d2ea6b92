/*
 * Wraps the default Bluetooth adapter to start or cancel discovery, switch power, and read bonded
 * or remote devices. It forwards three adapter broadcasts to registered DiscoveryListeners: device
 * found, discovery finished, and power turned on. The constructor registers the receiver on the
 * application context, and clear() drops all listeners and unregisters it. For that reason clear()
 * must be called at most once per instance, and no events arrive after it. Constants at the end
 * pick the A2DP sink-state action and extra names by API level.
 */
package com.samsung.dockingaudio2.phone.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.samsung.dockingaudio2.phone.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BluetoothHelper {

    private final String TAG = BluetoothHelper.class.getSimpleName();

    /**
     * Notifications iterate over a copy of this list, so a listener may add or remove listeners
     * during its callback without a ConcurrentModificationException.
     */
    private final List<DiscoveryListener> discoveryListeners = new LinkedList<DiscoveryListener>();

    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private Context appContext;

    /**
     * Created at field initialisation, so it exists before the constructor registers it.
     */
    private BroadcastReceiverImpl broadcastReceiver = new BroadcastReceiverImpl();

    public interface DiscoveryListener {
        public void onBluetoothDeviceFound(BluetoothDevice bluetoothDevice);

        public void onBluetoothPowerOn();

        public void onBluetoothDiscoveryStart();

        public void onBluetoothDiscoveryFinish();
    }

    public BluetoothHelper(Context context) {
        // The receiver is registered on the application context, and clear() unregisters it from
        // the same context.
        appContext = context.getApplicationContext();
        registerReceiver(appContext);
    }

    /**
     * Listeners are told discovery started right after the request, not on a broadcast. The finish
     * notice, by contrast, waits for ACTION_DISCOVERY_FINISHED.
     */
    public void startDiscovery() {
        Log.d("start bluetooth discovering");
        bluetoothAdapter.startDiscovery();
        notifyDiscoveryStart();
    }

    /**
     * Does nothing on a device without Bluetooth or when no discovery is running.
     */
    public void cancelDiscovery() {
        if (bluetoothAdapter == null) {
            Log.d("not support bt");
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            Log.d("cancel bluetooth discovering");
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    public boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public void enable() {
        bluetoothAdapter.enable();
    }

    public void disable() {
        bluetoothAdapter.disable();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return bluetoothAdapter.getBondedDevices();
    }

    public BluetoothDevice getRemoteDevice(String addr) {
        return bluetoothAdapter.getRemoteDevice(addr);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Duplicates are kept. A listener added twice is notified twice, and each remove takes out one
     * occurrence.
     */
    public void addDiscoveryListener(DiscoveryListener discoveryListener) {
        discoveryListeners.add(discoveryListener);
    }

    public void removeDiscoveryListener(DiscoveryListener discoveryListener) {
        discoveryListeners.remove(discoveryListener);
    }

    /**
     * Drops all listeners and unregisters the receiver. A second call would try to unregister a
     * receiver that is no longer registered.
     */
    public void clear() {
        discoveryListeners.clear();
        unregisterReceiver(appContext);
    }

    private void notifyDiscoveryStart() {
        for (DiscoveryListener discoveryListener : getDiscoveryListenersCopy()) {
            discoveryListener.onBluetoothDiscoveryStart();
        }
    }

    private void notifyDiscoveryFinish() {
        for (DiscoveryListener discoveryListener : getDiscoveryListenersCopy()) {
            discoveryListener.onBluetoothDiscoveryFinish();
        }
    }

    private void notifyBluetoothDeviceFound(BluetoothDevice bluetoothDevice) {
        for (DiscoveryListener discoveryListener : getDiscoveryListenersCopy()) {
            discoveryListener.onBluetoothDeviceFound(bluetoothDevice);
        }
    }

    private void notifyBluetoothPowerOn() {
        for (DiscoveryListener discoveryListener : getDiscoveryListenersCopy()) {
            discoveryListener.onBluetoothPowerOn();
        }
    }

    /**
     * A fresh snapshot for each notification, so the listener list itself is never iterated while
     * callbacks run.
     */
    private List<DiscoveryListener> getDiscoveryListenersCopy() {
        return new ArrayList<DiscoveryListener>(discoveryListeners);
    }

    /**
     * Listens for the three broadcasts that BroadcastReceiverImpl handles.
     */
    private void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterReceiver(Context context) {
        context.unregisterReceiver(broadcastReceiver);
    }

    private class BroadcastReceiverImpl extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // When discovery finds a device
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A found broadcast without a device extra is skipped.
                if (btDevice != null) {
                    notifyBluetoothDeviceFound(btDevice);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery is finished, notify the listeners
                Log.d("finish discovery");
                notifyDiscoveryFinish();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only a change to STATE_ON is forwarded. Turning on, turning off, off and the -1
                // default for a missing extra are ignored.
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (BluetoothAdapter.STATE_ON == newState) {
                    Log.d("BT power on");
                    notifyBluetoothPowerOn();
                }
            }
        }
    }

    /**
     * SDK_INT at or below GINGERBREAD_MR1 is the same as below HONEYCOMB, the same split used for
     * A2DP in BluetoothA2dpConnectHelper.
     */
    private static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;

    // Generic
    public static final String ACTION_SINK_STATE_CHANGED = PRE_HONEYCOMB ? "android.bluetooth.a2dp.action.SINK_STATE_CHANGED"
            : BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED;
    /**
     * The extras follow the same switch, so a receiver for ACTION_SINK_STATE_CHANGED reads states
     * with the key that matches its API level.
     */
    public static final String EXTRA_SINK_STATE = PRE_HONEYCOMB ? "android.bluetooth.a2dp.extra.SINK_STATE"
            : BluetoothA2dp.EXTRA_STATE;
    public static final String EXTRA_PREVIOUS_SINK_STATE = PRE_HONEYCOMB ? "android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE"
            : BluetoothProfile.EXTRA_PREVIOUS_STATE;

    // Generic connection states
    public static final int SINK_STATE_CONNECTED = BluetoothA2dp.STATE_CONNECTED;
    /**
     * The state values come from BluetoothA2dp on every API level. Only the action and extra names
     * change with PRE_HONEYCOMB.
     */
    public static final int SINK_STATE_CONNECTING = BluetoothA2dp.STATE_CONNECTING;
    public static final int SINK_STATE_DISCONNECTING = BluetoothA2dp.STATE_DISCONNECTING;
    public static final int SINK_STATE_DISCONNECTED = BluetoothA2dp.STATE_DISCONNECTED;
}
