/*
 * Finds dock speakers over Bluetooth and bonds or unbonds a chosen one, through a single instance
 * shared by the whole process. startScan turns the adapter on if needed, recording that in shared
 * preferences so setBTDisable can later turn it off. It then registers with BluetoothHelper and
 * arms a Handler timeout. Devices whose names match a dock type are collected and passed to the
 * DeviceFoundListener, and the scan ends through stopScan when the helper reports finish or the
 * timeout fires. startPairing and startUnPairing register a bond-state receiver that forwards
 * changes to the DevicePairingListener until stopPairing unregisters it, and every path updates
 * connectionState.
 */
package com.samsung.dockingaudio2.phone.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.samsung.dockingaudio2.phone.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("HandlerLeak")
// Singleton
public class BTConnectManager implements BluetoothHelper.DiscoveryListener {
    /**
     * Durations in seconds; passing exactly SHORT_SCAN_TIME to startScan selects its two-stage
     * timeout.
     */
    public static final int SCAN_TIME = 30;
    public static final int SHORT_SCAN_TIME = 10;
    /**
     * Lower-case substrings that isAvailableDevice looks for in lower-cased device names.
     */
    public static final String[] AUDIO_DOCK_STATION_TYPES = {"[samsung]"};
    /**
     * Preference key set when startScan turns the adapter on, so setBTDisable turns off only an
     * adapter this class enabled.
     */
    public static final String IS_BT_ENABLED_BY_APP = "com.samsung.dockingAudio.IS_BT_ENABLED_BY_APP";

    public enum Status {
        STATUS_IDLE,
        STATUS_SCANNING,
        STATUS_SCANNED,
        STATUS_PAIRING,
        STATUS_PAIRED,
        STATUS_CONNECTING,
        STATUS_CONNECTED,
        STATUS_UNPAIRED
    }

    public interface Mode {
        public static final int default_mode = 0;
        public static final int EasySetup_mode = 1;
    }

    private final String TAG = BTConnectManager.class.getSimpleName();
    private Status connectionState = Status.STATUS_IDLE;
    private BluetoothHelper bluetoothHelper;
    /**
     * Replaced on every startScan; message 1 ends the scan now, message 2 is the short-scan
     * checkpoint.
     */
    Handler handler;
    private BTConnectManager.DeviceFoundListener deviceFoundListener;
    private BTConnectManager.DevicePairingListener devicePairingListener = null;
    /**
     * Matching devices from the current scan, cleared by startScan; repeats are not filtered here,
     * BTDevices drops them by address.
     */
    private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private Context context;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BTConnectManager sBTConnectManager = null;

    public interface DeviceFoundListener {
        void onFinishedDiscovery();
        void onFoundDevice(BluetoothDevice device);
    }

    public interface DevicePairingListener {
        void onPairedDevice(BluetoothDevice device);
        void onUnPairedDevice(BluetoothDevice device);
        void onBondingDevice(BluetoothDevice device);
        void onFailedPairing(BluetoothDevice device);
    }

    /**
     * Registered by startPairing and startUnPairing; turns bond-state broadcasts into
     * connectionState changes and listener calls, ignoring any other state.
     */
    BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.d("BOND_BONDING :" + device.getAddress());
                        if (devicePairingListener != null) {
                            devicePairingListener.onBondingDevice(device);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("BOND_BONDED :" + device.getAddress());
                        connectionState = Status.STATUS_PAIRED;
                        if (devicePairingListener != null) {
                            devicePairingListener.onPairedDevice(device);
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d("BOND_NONE :" + device.getAddress());
                        connectionState = Status.STATUS_UNPAIRED;
                        if (devicePairingListener != null) {
                            devicePairingListener.onUnPairedDevice(device);
                        }
                        break;
                }
            }
        }
    };

    private BTConnectManager(Context context) {
        Log.d("new BTConnectManager");
        this.context = context;
        this.connectionState = Status.STATUS_IDLE;
    }

    public Status getConnectionStatus() {
        return connectionState;
    }

    public void setConnectionStatus(BTConnectManager.Status conn) {
        this.connectionState = conn;
    }

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed
     * later are ignored.
     */
    public static BTConnectManager getInstance(Context context) {
        if (sBTConnectManager == null) {
            synchronized (BTConnectManager.class) {
                if (sBTConnectManager == null) sBTConnectManager = new BTConnectManager(context);
            }
        }
        return sBTConnectManager;
    }

    /**
     * Timer is in seconds and also decides which timeout path is used.
     */
    public void startScan(int timer, DeviceFoundListener listener) {
        Log.d("startDiscovery");
        this.connectionState = Status.STATUS_SCANNING;
        if (bluetoothHelper == null) { // new Object
            bluetoothHelper = new BluetoothHelper(context);
        }
        bluetoothHelper.addDiscoveryListener(this);
        deviceFoundListener = listener;
        devices.clear();
        // The no-argument Handler runs on the looper of the thread that calls startScan.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("fire discovery ");
                switch (msg.what) {
                    case 1:
                        if (deviceFoundListener != null) {
                            deviceFoundListener.onFinishedDiscovery();
                            stopScan();
                        }
                        break;
                    // With timer 10: at 10 s, if nothing matched, the scan is extended by 20 s and
                    // ends at 30 s through message 1; if something matched, it ends at 10 s.
                    case 2:
                        if (devices.size() == 0) {
                            handler.sendEmptyMessageDelayed(1, 20 * 1000);
                        } else if (deviceFoundListener != null) {
                            deviceFoundListener.onFinishedDiscovery();
                            stopScan();
                        }
                        break;
                }
            }
        };
        // Any other value, such as SCAN_TIME, ends the scan after exactly timer seconds.
        if (timer == SHORT_SCAN_TIME) {
            handler.sendEmptyMessageDelayed(2, timer * 1000);
        }
        else {
            handler.sendEmptyMessageDelayed(1, timer * 1000);
        }

        // When the adapter was off, discovery is not started here; onBluetoothPowerOn starts it
        // once the helper reports the adapter is on.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            if (!bluetoothHelper.isEnabled()) {
                bluetoothHelper.enable();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_BT_ENABLED_BY_APP, true).commit();
            }
            else {
                bluetoothHelper.startDiscovery();
            }
        }
    }

    /**
     * Turns the adapter off only if the stored flag says startScan enabled it, then clears the
     * flag.
     */
    public void setBTDisable() {
        Log.d("mIsEnabledByApp = " + PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_BT_ENABLED_BY_APP, false));
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_BT_ENABLED_BY_APP, false)) {
            if (bluetoothHelper != null) bluetoothHelper.disable();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_BT_ENABLED_BY_APP, false).commit();
        }
    }

    @Override
    public void onBluetoothPowerOn() {
        Log.d("handleBTPowerOn");
        bluetoothHelper.startDiscovery();
    }

    /**
     * Clearing deviceFoundListener makes the later finish callbacks, which check it for null, do
     * nothing, and the pending timeout messages are removed.
     */
    public void stopScan() {
        Log.d("stopDiscovery");
        if (bluetoothHelper != null) {
            bluetoothHelper.cancelDiscovery();
            bluetoothHelper.removeDiscoveryListener(this);
        }
        deviceFoundListener = null;
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
        connectionState = Status.STATUS_SCANNED;
    }

    @Override
    public void onBluetoothDiscoveryStart() {

    }

    /**
     * A null name never matches.
     */
    private boolean isAvailableDevice(String name) {
        boolean result = false;
        for (String type : AUDIO_DOCK_STATION_TYPES) {
            if (name != null && name.toLowerCase().contains(type)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onBluetoothDeviceFound(BluetoothDevice device) {
        if (isAvailableDevice(device.getName())) {
            Log.d("!!!!!!! Samsung Speaker found !!!!!!  -> " + device.getName() + ", " + device.getAddress());
            devices.add(device);
            if (deviceFoundListener != null) {
                deviceFoundListener.onFoundDevice(device);
            }
        }
    }

    @Override
    public void onBluetoothDiscoveryFinish() {
        Log.d("onBluetoothDiscoveryFinish");
        if (deviceFoundListener != null) {
            Log.d("call onFinishedDiscovery");
            deviceFoundListener.onFinishedDiscovery();
            stopScan();
        }
    }

    /**
     * Returns the live list, so the next startScan clears what the caller holds.
     */
    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    public boolean hasDevices() {
        return devices.size() > 0;
    }

    @SuppressLint("NewApi")
    public void startPairing(Context context, BluetoothDevice device, DevicePairingListener listener) {

        Log.d("start Pairing");
        connectionState = Status.STATUS_PAIRING;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(pairingReceiver, filter);

        // When already bonded, the listener is called at once and devicePairingListener keeps its
        // earlier value.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            connectionState = Status.STATUS_PAIRED;
            Log.d("stop pairing device is aleady bonded");
            if (listener != null) {
                listener.onPairedDevice(device);
            }
        } else {
            devicePairingListener = listener;
            try {

                Log.d("createBond is called 1. start : " + device.getAddress());
                Method m = device.getClass().getMethod("createBond", (Class[]) null);
                if (m != null) {
                    boolean started = (Boolean) m.invoke(device, (Object[]) null);
                    Log.d("createBond is called 2. Method invokd: " + device.getAddress());
                    // A refused request sends no bond broadcast.
                    if (!started) listener.onFailedPairing(device);
                }
                else
                {
                    Log.d("createBond is called 2. Method null");
                    this.connectionState = Status.STATUS_PAIRED;
                    listener.onFailedPairing(device);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                listener.onFailedPairing(device);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                listener.onFailedPairing(device);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                listener.onFailedPairing(device);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                listener.onFailedPairing(device);
            }
        }
    }

    /**
     * Must be paired with an earlier startPairing or startUnPairing on the same context, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    public void stopPairing(Context context) {
        Log.d("stop Pairing");
        devicePairingListener = null;
        context.unregisterReceiver(pairingReceiver);
    }

    /**
     * Works like startPairing, but in reverse through the hidden removeBond method; success
     * arrives later as a BOND_NONE broadcast.
     */
    public void startUnPairing(Context context, BluetoothDevice device, DevicePairingListener listener) {
        Log.d("start unPairing : " + device.getAddress());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(pairingReceiver, filter);

        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            Log.d("stop unpairing device is aleady BOND_NONE");
            if (listener != null) {
                listener.onUnPairedDevice(device);
            }
        } else {
            devicePairingListener = listener;

            boolean isBonded = false;
            // Looks for the bonded entry with the same MAC address and calls removeBond on that
            // object rather than on the passed device.
            Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            if (bonded != null) {
                try {
                    Class<?> bluetoothDeviceInstance = Class.forName(BluetoothDevice.class.getCanonicalName());
                    Method m = bluetoothDeviceInstance.getMethod("removeBond");
                    String mac = device.getAddress();

                    for(BluetoothDevice bondedDevice : bonded) {
                        String mac2 = bondedDevice.getAddress();
                        if (mac2.equals(mac)) {
                            m.invoke(bondedDevice);
                            isBonded = true;
                            Log.d("Cleared Pairing");
                            break;
                        }
                    }

                    // No bonded entry with this address, so no broadcast will follow and failure
                    // is reported at once.
                    if (!isBonded) {
                        Log.e("unpair Error: not found");
                        listener.onFailedPairing(device);
                    }
                } catch(Throwable th) {
                    Log.e("unpair Error", th);
                    listener.onFailedPairing(device);
                }
            }
        }
    }
}
