/*
 * Binder plumbing for the single remote call connect(address). Callers get an implementation from
 * Stub.asInterface, which returns the local object when it lives in the same process and otherwise
 * a Proxy that marshals the call. The Proxy writes the interface token and then the address, and
 * Stub.onTransact reads them back in that order before calling the real connect.
 */
package com.samsung.dockingaudio2.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for requesting a connection to a device by its address.
 */
public interface IConnectionProvider extends IInterface {
	public void connect(String address) throws RemoteException;

	public abstract class Stub extends Binder implements IConnectionProvider {
		private static final String DESCRIPTOR = "com.samsung.dockingaudio2.phone.IConnectionProvider";
		static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface find this object, so callers in
			// the same process skip marshalling.
			attachInterface(this, DESCRIPTOR);
		}

		public static IConnectionProvider asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IConnectionProvider) {
				return ((IConnectionProvider) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query; any other unknown code falls through
				// to Binder's default handling.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_connect:
					// A parcel whose token does not match the descriptor is rejected with a
					// SecurityException before any data is read.
					data.enforceInterface(DESCRIPTOR);
					String address = data.readString();
					this.connect(address);
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IConnectionProvider {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void connect(String address) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(address);
					// Flags 0 makes this a blocking two-way call, and readException rethrows any
					// exception the remote side wrote into the reply.
					mRemote.transact(TRANSACTION_connect, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
