// Stand-in for the dock speaker and the phone's Bluetooth stack around it, under Robolectric's
// shadows: remote devices in range by name, discovery (ACTION_FOUND for each, then
// ACTION_DISCOVERY_FINISHED once it has run its time or is cancelled), turning the adapter on
// (ACTION_STATE_CHANGED to STATE_ON), bonding (createBond / removeBond and BOND_STATE_CHANGED, or a
// bond request turned down) and the A2DP profile proxy, whose connect and disconnect change the
// sink's state and send BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.
// Robolectric's own shadows keep the state; the three nested shadows add the broadcasts a real
// stack sends. A test or the start lists them in
// @Config(shadows = {DockSpeaker.Adapter.class, DockSpeaker.Device.class, DockSpeaker.A2dp.class})
// and calls install(...) with the names of the devices in range.
package com.samsung.dockingaudio2.phone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DockSpeaker {

    /**
     * Puts one device in range per name (addresses 00:16:DB:00:00:01, :02, ...), none bonded, the
     * adapter off, and installs the A2DP proxy. Returns the devices in the order given.
     */
    public static BluetoothDevice[] install(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Adapter shadow = (Adapter) Shadow.extract(adapter);
        shadow.setState(BluetoothAdapter.STATE_OFF);
        shadow.setBondedDevices(new LinkedHashSet<BluetoothDevice>());
        shadow.inRange.clear();
        shadow.discoveryMillis = 0;
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice(
                    String.format(Locale.US, "00:16:DB:00:00:%02X", i + 1));
            shadowOf(device).setName(names[i]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
            shadow.inRange.add(device);
        }
        shadow.setProfileProxy(BluetoothProfile.A2DP, ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter.class, adapter)));
        return shadow.inRange.toArray(new BluetoothDevice[0]);
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        final List<BluetoothDevice> inRange = new ArrayList<BluetoothDevice>();
        /** How long a discovery runs before it finishes; 0 finishes it at once. */
        public long discoveryMillis;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable finish = new Runnable() {
            public void run() {
                Adapter.super.cancelDiscovery();
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        };

        @Implementation
        protected boolean startDiscovery() {
            if (!isEnabled()) {
                return false;
            }
            super.startDiscovery();
            for (BluetoothDevice device : inRange) {
                send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            main.removeCallbacks(finish);
            main.postDelayed(finish, discoveryMillis);
            return true;
        }

        /** A running discovery ends now, with its finish broadcast. */
        @Implementation
        protected boolean cancelDiscovery() {
            if (main.hasCallbacks(finish)) {
                main.removeCallbacks(finish);
                finish.run();
            }
            return true;
        }

        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_ON);
            send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;
        /** The stack turns a bond request down at once (createBond returns false). */
        public boolean refusesBond;

        @Implementation
        protected boolean createBond() {
            return !refusesBond && bond(BluetoothDevice.BOND_BONDED);
        }

        @Implementation
        protected boolean removeBond() {
            return bond(BluetoothDevice.BOND_NONE);
        }

        private boolean bond(int state) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
            if (state == BluetoothDevice.BOND_BONDED ? !bonded.add(device) : !bonded.remove(device)) {
                return false;
            }
            shadowOf(adapter).setBondedDevices(bonded);
            setBondState(state);
            send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
            return true;
        }
    }

    /** A sink connects only when bonded; a failed attempt is reported as DISCONNECTED. */
    @Implements(BluetoothA2dp.class)
    public static class A2dp extends ShadowBluetoothA2dp {

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            int state = device.getBondState() == BluetoothDevice.BOND_BONDED
                    ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
            change(device, state);
            return state == BluetoothProfile.STATE_CONNECTED;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            change(device, BluetoothProfile.STATE_DISCONNECTED);
            return true;
        }

        private void change(BluetoothDevice device, int state) {
            addDevice(device, state);
            send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }
}
