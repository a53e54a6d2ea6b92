// Stand-in, for compiling only: the hidden pre-API-11 android.bluetooth.IBluetoothA2dp methods that
// BluetoothA2dpConnectHelper calls on old devices. The build deletes its class after the main
// compile, so the platform's own interface is the one that runs.
package android.bluetooth;

import android.os.RemoteException;

public interface IBluetoothA2dp {
    BluetoothDevice[] getNonDisconnectedSinks() throws RemoteException;

    boolean connectSink(BluetoothDevice device) throws RemoteException;

    boolean disconnectSink(BluetoothDevice device) throws RemoteException;
}
