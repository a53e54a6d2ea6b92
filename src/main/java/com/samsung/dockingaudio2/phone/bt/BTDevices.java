/*
 * Serializable snapshot of scanned devices, held as parallel name and address lists that keep the
 * first device seen for each address, so index i in both lists describes the same device.
 */
package com.samsung.dockingaudio2.phone.bt;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BTDevices implements Serializable {
    private static final long serialVersionUID = 1L;
    List<String> names;
    List<String> addresses;

    /**
     * Duplicates are found with a linear contains; for example, devices A and B at addr1 followed
     * by C at addr2 give names [A, C].
     */
    public BTDevices(List<BluetoothDevice> devices) {
        this.names = new ArrayList<String>(devices.size());
        this.addresses = new ArrayList<String>(devices.size());

        for (BluetoothDevice device : devices) {
            if (!this.addresses.contains(device.getAddress())) {
                this.names.add(device.getName());
                this.addresses.add(device.getAddress());
            }
        }
    }

    public List<String> getDeviceNames() {
        return names;
    }

    public List<String> getDeviceAddresses() {
        return addresses;
    }

    /**
     * Counts names, which always has the same length as addresses.
     */
    public int getCount() {
        return names != null ? names.size() : 0;
    }
}
