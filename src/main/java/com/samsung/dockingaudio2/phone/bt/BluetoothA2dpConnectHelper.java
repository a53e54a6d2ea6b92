/*
 * Connects the phone's A2DP audio to the speaker at a given address, reports which sinks are
 * connected, and disconnects a sink. ConnectA2DP looks for a bonded device whose address matches.
 * If none matches, it scans and pairs through BTConnectManager and then goes to connectBtDevice.
 * Below Honeycomb it reaches the A2DP service through ServiceManager and IBluetoothA2dp by
 * reflection. From Honeycomb on it gets a BluetoothA2dp profile proxy and calls its hidden connect
 * or disconnect by reflection. A2DPReceiver then turns the connection-state broadcasts for mDevice
 * into calls on the shared callback field. The proxy and the legacy interface sit in static
 * fields, so every instance reuses them once they are obtained.
 */
package com.samsung.dockingaudio2.phone.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.samsung.dockingaudio2.phone.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class BluetoothA2dpConnectHelper {
    /**
     * Default SharedPreferences key under which A2DPReceiver stores the address of a device once
     * it reaches the connected state.
     */
    public static final String KEY_LAST_USED_BT_ADDRESS = "last-used-bt-address";
    private final String TAG = BluetoothA2dpConnectHelper.class.getSimpleName();
    /**
     * The device A2DPReceiver matches broadcasts against. connectBtDevice (Honeycomb and later)
     * and disConnectBluetoothDevice set it, and it must be set before the proxy listener or the
     * receiver reads it.
     */
    private BluetoothDevice mDevice;
    private Context mContext;
    /**
     * Static and shared. Once set, getA2DPConnectedDevice and disConnectBluetoothDevice use it
     * directly instead of asking for a new profile proxy.
     */
    private static BluetoothA2dp mBluetoothA2DP;
    private A2DPReceiver mReceiver;
    /**
     * Static legacy interface. It is filled by each lookup through getIBluetoothA2dp, and a null
     * result leaves the next call to look it up again.
     */
    private static IBluetoothA2dp A2DP = null;
    /**
     * Results of connect and disconnect go here. ConnectA2DP and disConnectBluetoothDevice
     * overwrite it, so a later call on the same instance redirects the results of an earlier call
     * that has not finished.
     */
    A2DPConnectReceiver callback;

    final BTConnectManager manager;

    public BluetoothA2dpConnectHelper(Context context) {
        mContext = context;
        manager = BTConnectManager.getInstance(mContext);
    }

    /**
     * Each bonded device whose address matches targetAddr is passed to connectBtDevice. A scan
     * starts only when no bonded device matches. The first scanned match stops the scan and goes
     * to doPairing.
     */
    public void ConnectA2DP(final A2DPConnectReceiver callback, final String targetAddr) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        this.callback = callback;

        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        boolean isFound = false;
        for (BluetoothDevice device : devices) {
            // Both sides are upper-cased, so the address matches regardless of the case of its hex
            // letters.
            if (device.getAddress().toUpperCase().equals(targetAddr.toUpperCase())) {
                Log.d("already BT Paired");
                isFound = true;
                connectBtDevice(device);

            }
        }
        if (!isFound) {
            Log.d("no device to pair. start discovery");
            // The scan runs for BTConnectManager.SCAN_TIME. Devices are reported one at a time to
            // onFoundDevice.
            manager.startScan(BTConnectManager.SCAN_TIME, new BTConnectManager.DeviceFoundListener() {
                @Override
                public void onFoundDevice(BluetoothDevice device) {
                    Log.d("onFoundDevice : " + device.getAddress());
                    if (device.getAddress().toUpperCase().equals(targetAddr.toUpperCase())) {

                        manager.stopScan();
                        Log.d("found devices.");
                        doPairing(device);
                        Log.d("Bluetooth not Bonded");
                    }
                }

                @Override
                public void onFinishedDiscovery() {
                    // The end of discovery is reported as a failed connect with a null device.
                    callback.onA2dpConnectFail(null);
                }
            });

        }

    }

    /**
     * Only a bond for this same speaker leads to a connect, and only its failure to a failed
     * connect. Bond reports for any other device are ignored.
     */
    private void doPairing(final BluetoothDevice speaker) {
        Log.d("start pairing.");

        // Bond events arrive for every device, so each handler below first checks that the event
        // is for the speaker being paired.
        manager.startPairing(mContext, speaker, new BTConnectManager.DevicePairingListener() {

            @Override
            public void onPairedDevice(BluetoothDevice device) {
                if (speaker.equals(device)) {
                    manager.stopPairing(mContext);
                    // new Handler() binds to the looper of the thread running onPairedDevice. The
                    // connect therefore runs on that thread 1000 ms after the bond is reported.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            connectBtDevice(device);
                        }
                    };

                    handler.postDelayed(runnable, 1000);
                }
            }


            @Override
            public void onFailedPairing(BluetoothDevice device) {
                if (speaker.equals(device)) {
                    Log.d("Pairing Failed");
                    manager.stopPairing(mContext);
                    callback.onA2dpConnectFail(null);
                }
            }


            @Override
            public void onUnPairedDevice(BluetoothDevice device) {
                // Losing the bond is handled exactly like a failed pairing, including the same
                // check for this speaker.
                onFailedPairing(device);
            }

            @Override
            public void onBondingDevice(BluetoothDevice device) {
                if (device.equals(device)) {
                    Log.d("Do Pairing.");
                }
            }
        });
    }

    private void connectBtDevice(final BluetoothDevice device) {
        Log.d("start ad2p BT Connect");

        // Below API 11 the legacy connectSink result is reported straight to callback. From API 11
        // on, mDevice is stored first because BluetoothA2DPListener reads it once the proxy
        // connects.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            connectA2DPCompat(mContext, device, new Callback<Boolean>() {

                @Override
                public void result(Boolean result) {
                    if (!result) {
                        callback.onA2dpConnectFail(null);
                    } else {
                        callback.onA2dpConnectSuccess(new BluetoothDevice[]{device});
                    }

                }
            });
        } else {
            mDevice = device;
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, new BluetoothA2DPListener(), BluetoothProfile.A2DP);
        }
    }

    /**
     * Reports every currently connected sink as one array, and reports an empty or null list as a
     * failure with a null device. It uses the cached legacy interface or proxy when there is one,
     * and otherwise obtains it first and then does the same check.
     */
    public void getA2DPConnectedDevice(final A2DPConnectReceiver callback) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (A2DP != null) {
                try {
                    // The legacy call returns the sinks in any state other than disconnected.
                    BluetoothDevice[] devArray = A2DP.getNonDisconnectedSinks();

                    if (devArray == null || devArray.length == 0) {
                        callback.onA2dpConnectFail(null);
                    } else {

                        callback.onA2dpConnectSuccess(devArray);
                    }


                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                getIBluetoothA2dp(mContext, new Callback<IBluetoothA2dp>() {
                    @Override
                    public void result(IBluetoothA2dp ibta) {
                        // The lookup result is cached in the static field even when it is null.
                        A2DP = ibta;
                        if (A2DP == null) {
                            callback.onA2dpConnectFail(null);
                            return;
                        }
                        try {
                            BluetoothDevice[] devArray = A2DP.getNonDisconnectedSinks();
                            if (devArray == null || devArray.length == 0) {
                                callback.onA2dpConnectFail(null);
                            } else {
                                callback.onA2dpConnectSuccess(devArray);
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } else {
            if (mBluetoothA2DP != null) {

                List<BluetoothDevice> connectedDevices = mBluetoothA2DP.getConnectedDevices();
                if (connectedDevices != null) {
                    if (!connectedDevices.isEmpty()) {
                        // Copies the list into an array in the same order. For example, two
                        // connected devices give a two-element array passed to
                        // onA2dpConnectSuccess.
                        BluetoothDevice[] devices = new BluetoothDevice[connectedDevices.size()];
                        for (int i = 0; i < connectedDevices.size(); i++) {
                            devices[i] = connectedDevices.get(i);
                        }
                        callback.onA2dpConnectSuccess(devices);
                    } else
                        callback.onA2dpConnectFail(null);
                } else
                    callback.onA2dpConnectFail(null);
            } else {
                // If the profile service goes away, the query is reported as a failure.
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                        callback.onA2dpConnectFail(null);
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // Caches the proxy in the static field so later queries skip
                        // getProfileProxy.
                        mBluetoothA2DP = (BluetoothA2dp) proxy;
                        Log.d("a2dp onServiceConnected()");
                        if (mBluetoothA2DP != null) {
                            List<BluetoothDevice> connectedDevices = mBluetoothA2DP.getConnectedDevices();
                            if (connectedDevices != null) {
                                if (!connectedDevices.isEmpty()) {
                                    BluetoothDevice[] devices = new BluetoothDevice[connectedDevices.size()];
                                    for (int i = 0; i < connectedDevices.size(); i++) {
                                        devices[i] = connectedDevices.get(i);
                                    }
                                    callback.onA2dpConnectSuccess(devices);
                                } else
                                    callback.onA2dpConnectFail(null);
                            } else
                                callback.onA2dpConnectFail(null);
                        }
                    }
                }, BluetoothProfile.A2DP);
            }
        }
    }

    /**
     * A null device does nothing. Otherwise mDevice and callback are replaced, so A2DPReceiver
     * follows this device's state.
     */
    public void disConnectBluetoothDevice(final BluetoothDevice connectedDevice, final A2DPConnectReceiver callback) {
        if (connectedDevice != null) {
            mDevice = connectedDevice;
            this.callback = callback;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (A2DP != null) {
                    try {
                        // When the legacy disconnectSink returns true, the outcome is reported
                        // through onA2dpConnectFail(null). A completed disconnect uses the same
                        // callback method as a failed connect.
                        boolean result = A2DP.disconnectSink(connectedDevice);
                        if (result) {
                            // callback may be null: BluetoothA2DPListener disconnects other sinks
                            // through a helper that has no receiver.
                            if (callback != null)
                                callback.onA2dpConnectFail(null);

                        }


                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    getIBluetoothA2dp(mContext, new Callback<IBluetoothA2dp>() {
                        @Override
                        public void result(IBluetoothA2dp ibta) {
                            A2DP = ibta;
                            if (A2DP != null) {
                                try {
                                    boolean result = A2DP.disconnectSink(connectedDevice);
                                    if (result) {
                                        if (callback != null)
                                            callback.onA2dpConnectFail(null);
                                    }

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }

                            }
                        }


                    });
                }
            } else {
                if (mBluetoothA2DP != null) {
                    // The receiver is registered before disconnect is invoked, so a state
                    // broadcast sent right after the call is not missed. It reports
                    // STATE_DISCONNECTED as onA2dpConnectFail.
                    mReceiver = new A2DPReceiver();
                    IntentFilter foundFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                    mContext.registerReceiver(mReceiver, foundFilter);

                    try {
                        // disconnect(BluetoothDevice) is hidden from the SDK, so it is found by
                        // reflection. getDeclaredMethod only sees methods declared on the runtime
                        // class itself. A reflection failure is logged and the receiver unregistered,
                        // since no state broadcast follows.
                        Method disconnectMethod = mBluetoothA2DP.getClass().getDeclaredMethod("disconnect", new Class[]{BluetoothDevice.class});
                        disconnectMethod.invoke(mBluetoothA2DP, connectedDevice);
                    } catch (NoSuchMethodException e) {
                        Log.d("disconnect device failed, because can not find disconnect method");
                        mContext.unregisterReceiver(mReceiver);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        Log.d("disconnect device failed");
                        mContext.unregisterReceiver(mReceiver);
                    }
                } else {
                    // No proxy is cached yet, so one is requested. Then the same
                    // register-then-disconnect steps run inside onServiceConnected.
                    BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (callback != null)
                                callback.onA2dpConnectFail(null);
                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            mBluetoothA2DP = (BluetoothA2dp) proxy;
                            if (mBluetoothA2DP != null) {
                                Log.d("a2dp onServiceConnected()");
                                mReceiver = new A2DPReceiver();
                                IntentFilter foundFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                                mContext.registerReceiver(mReceiver, foundFilter);

                                try {
                                    Method disconnectMethod = mBluetoothA2DP.getClass().getDeclaredMethod("disconnect", new Class[]{BluetoothDevice.class});
                                    disconnectMethod.invoke(mBluetoothA2DP, connectedDevice);
                                } catch (NoSuchMethodException e) {
                                    Log.d("disconnect device failed, because can not find disconnect method");
                                    mContext.unregisterReceiver(mReceiver);
                                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                    Log.d("disconnect device failed");
                                    mContext.unregisterReceiver(mReceiver);
                                }
                            }
                        }
                    }, BluetoothProfile.A2DP);

                }
            }
        }
    }

    /**
     * Must be called only after mBluetoothA2DP is set, as BluetoothA2DPListener does. When the
     * invoke succeeds it returns at once, and the outcome arrives later through A2DPReceiver.
     */
    private void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            mReceiver = new A2DPReceiver();
            IntentFilter foundFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, foundFilter);
            try {
                Log.d("start ad2p BT Connect 2");

                Log.d("enter connect");
                // The hidden connect(BluetoothDevice) is looked up on the proxy's runtime class.
                // getDeclaredMethod only finds methods declared on that class.
                Method connectMethod = mBluetoothA2DP.getClass().getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
                connectMethod.invoke(mBluetoothA2DP, bluetoothDevice);
                Log.d("has attend to build A2DP connection");
                return;
            } catch (NoSuchMethodException e) {
                Log.d("NoSuchMethodException : connect device failed, because can not find connect method");
            } catch (IllegalAccessException e) {
                Log.d("IllegalAccessException : connect device failed");
            } catch (IllegalArgumentException e) {
                Log.d("IllegalArgumentException : connect device failed");
            } catch (InvocationTargetException e) {
                Log.d("InvocationTargetException : connect device failed");
            }
            // No state broadcast follows a failed attempt.
            mContext.unregisterReceiver(mReceiver);
            callback.onA2dpConnectFail(null);
        }
    }

    /**
     * Runs once the profile proxy connects. If mDevice is already connected, success is reported
     * at once. Otherwise every other connected sink is disconnected before the connect to mDevice
     * starts.
     */
    private class BluetoothA2DPListener implements BluetoothProfile.ServiceListener {

        public void onServiceDisconnected(int profile) {
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mBluetoothA2DP = (BluetoothA2dp) proxy;
            Log.d("a2dp onServiceConnected()");
            if (mBluetoothA2DP != null) {
                List<BluetoothDevice> connectedDevices = mBluetoothA2DP.getConnectedDevices();
                if (connectedDevices != null) {
                    if (connectedDevices.isEmpty()) {
                        connectBluetoothDevice(mDevice);
                    } else {
                        for (BluetoothDevice connectedDevice : connectedDevices) {

                            // Devices listed before the match have already been sent a disconnect.
                            // For example, with connected devices [X, T] and mDevice T, X is
                            // disconnected first and then T is reported as connected.
                            if (connectedDevice.getAddress().equals(mDevice.getAddress())) {
                                callback.onA2dpConnectSuccess(new BluetoothDevice[]{connectedDevice});
                                return;
                            }
                            // A separate helper instance with a null callback does the disconnect.
                            // This keeps this instance's mDevice, mReceiver and callback intact.
                            // It still reuses the static proxy set just above.
                            new BluetoothA2dpConnectHelper(mContext).disConnectBluetoothDevice(connectedDevice, null);
                        }
                        connectBluetoothDevice(mDevice);
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for mDevice and ignores the intermediate connecting and
     * disconnecting states. Connected stores the address and reports success; disconnected reports
     * failure. Either one unregisters the receiver.
     */
    class A2DPReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // The -1 default for a missing extra matches neither STATE_CONNECTED nor
                // STATE_DISCONNECTED, so such a broadcast is ignored.
                int a2dpState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                BluetoothDevice a2dpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (a2dpDevice.getAddress().equals(mDevice.getAddress())) {
                    if (BluetoothA2dp.STATE_CONNECTED == a2dpState) {
                        Log.d("ad2p BT Connect Success");
                        // commit() writes the preference synchronously before the callback runs.
                        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                                .edit()
                                .putString(KEY_LAST_USED_BT_ADDRESS, a2dpDevice.getAddress())
                                .commit();
                        Log.d("Write lastUsedDevAddress= " + a2dpDevice.getAddress());
                        if (callback != null) {
                            callback.onA2dpConnectSuccess(new BluetoothDevice[]{a2dpDevice});
                        }
                        mContext.unregisterReceiver(this);
                    } else if (a2dpState == BluetoothA2dp.STATE_DISCONNECTED) {
                        Log.d("ad2p BT Connect FAiled");
                        if (callback != null) {
                            callback.onA2dpConnectFail(null);
                        }
                        mContext.unregisterReceiver(this);
                    }
                }
            }
        }
    }

    /**
     * Results of connect, query and disconnect. Every failure call in this class passes null as
     * the device.
     */
    public interface A2DPConnectReceiver {
        public void onA2dpConnectSuccess(BluetoothDevice[] dev);

        public void onA2dpConnectFail(BluetoothDevice dev);
    }

    /**
     * One-method result hook. In this class it is always invoked synchronously on the caller's
     * thread.
     */
    private interface Callback<T> {
        public void result(T a);
    }

    /**
     * Gets the binder registered under "bluetooth_a2dp" through the hidden
     * ServiceManager.getService. It then wraps the binder with asInterface from the first nested
     * class of IBluetoothA2dp. Any exception is swallowed and gives null.
     */
    private static IBluetoothA2dp getIBluetoothA2dp() {
        IBluetoothA2dp ibta = null;

        try {
            Class<?> smclazz = Class.forName("android.os.ServiceManager");
            Method getService = smclazz.getDeclaredMethod("getService", String.class);
            IBinder service = (IBinder) getService.invoke(null, "bluetooth_a2dp");

            Class<?> ibtaclazz = Class.forName("android.bluetooth.IBluetoothA2dp");
            Class<?>[] nestedClasses = ibtaclazz.getDeclaredClasses();

            Class<?> stub = nestedClasses[0];
            Method asInterfaceMethod = stub.getDeclaredMethod("asInterface", IBinder.class);
            asInterfaceMethod.setAccessible(true);
            ibta = (IBluetoothA2dp) asInterfaceMethod.invoke(null, service);

        } catch (Exception e) {
        }
        return ibta;
    }

    /**
     * Passes the lookup result to callback straight away. The context argument is not used.
     */
    private static void getIBluetoothA2dp(Context context, final Callback<IBluetoothA2dp> callback) {
        callback.result(getIBluetoothA2dp());
    }

    /**
     * Connects a sink through the legacy interface and passes connectSink's boolean through. A
     * RemoteException is reported as false.
     */
    private static void connectA2DPCompat(Context context, final BluetoothDevice device, final Callback<Boolean> callback) {

        if (device == null) {
            callback.result(false);
        }

        getIBluetoothA2dp(context, new Callback<IBluetoothA2dp>() {

            @Override
            public void result(IBluetoothA2dp ibta) {
                // Caches the looked-up interface in the shared static field for later queries and
                // disconnects.
                A2DP = ibta;
                if (ibta != null) {
                    try {
                        boolean result = A2DP.connectSink(device);
                        callback.result(result);
                    } catch (RemoteException e) {
                        callback.result(false);
                    }
                }

            }
        });
    }
}
