/*
 * Sums the second and third values of each sensor event, truncated to int, into X and Y, and
 * counts the events in Count.
 */
package com.samsung.dockingaudio2.phone.autolaunch;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorListener implements SensorEventListener {
	public int X = 0;
	public int Y = 0;
	public int Count = 0;

	@Override
	public void onSensorChanged(SensorEvent event) {
		X += (int) event.values[1];
		Y += (int) event.values[2];
		Count++;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
