/*
 * Handles only the A2DP sink-state broadcast and acts only on its disconnected state; any other
 * action or state returns without effect.
 */
package com.samsung.dockingaudio2.phone.notification;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.dockingaudio2.phone.AudioVolumeHelper;
import com.samsung.dockingaudio2.phone.bt.BluetoothHelper;

/*
 * get disconnection signal from A2DP, adjusts the volume and removes the notification
 */
public class BluetoothDisconnectionReceiver extends BroadcastReceiver {

	 @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

	        if (BluetoothHelper.ACTION_SINK_STATE_CHANGED.equals(action)) {
	        	// A missing state extra defaults to disconnected, so such a broadcast still runs
	        	// the volume adjustment and the notification removal.
	        	int state = intent.getIntExtra(BluetoothHelper.EXTRA_SINK_STATE, BluetoothA2dp.STATE_DISCONNECTED);
	        	
	        	switch (state) {
				case BluetoothA2dp.STATE_DISCONNECTED:
					AudioVolumeHelper avh = new AudioVolumeHelper(context);
					avh.adjustOnDisconnect();
					NotificationHelper.removeNotification(context);
					break;
				
				}
	        }

	    }

}
