/*
 * Shows a battery gauge only while the phone is on external power. The receiver registered in
 * onStart and removed in onStop gets battery-changed broadcasts. When plugged, it makes the
 * fragment visible, writes the level as digit images, and after layout shrinks the fill bar and
 * pulses the icon until the level reaches 100. When unplugged, it hides the fragment and cancels
 * the pulse.
 */
package com.samsung.dockingaudio2.phone.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.samsung.dockingaudio2.phone.R;

public class BatteryFragment extends Fragment {
    private View mBattery;
    private View mBatteryIcon;
    private View mBatteryLevel;
    private Animation mBatteryAnimation;
    private ImageBasedNumberView mBatteryLevelInPercents;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // EXTRA_PLUGGED is nonzero for any power source, so every kind of charger counts; a
            // missing extra reads as unplugged.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugged != 0) {
                View view = getView();
                // Returning when there is no view keeps the fields below from being used before
                // onCreateView or after the view is gone.
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    return;
                }

                mBatteryLevelInPercents.setText(String.valueOf(level));
                // Posted so that it runs after layout, when the view dimensions are known
                mBatteryLevel.post(new Runnable() {
                    @Override
                    public void run() {
                        int batteryWidth = mBattery.getWidth();
                        // Right padding is the unfilled share of the width. With a width of 200 px
                        // and level 35, padding is 200 - 7000/100 = 130, leaving 70 px of fill;
                        // multiplying before dividing keeps the integer result to the pixel.
                        mBatteryLevel.setPadding(0,0,batteryWidth - batteryWidth * level / 100,0);
                        if (level != 100)
                            mBatteryIcon.startAnimation(mBatteryAnimation);
                        else {
                            // At full charge the pulse is cancelled, reset and cleared, so the
                            // icon is no longer changed by the animation.
                            mBatteryAnimation.cancel();
                            mBatteryAnimation.reset();
                            mBatteryIcon.clearAnimation();
                        }

                    }
                });
            } else {
                View view = getView();
                if (view != null) {
                    view.setVisibility(View.GONE);
                } else {
                    return;
                }
                mBatteryAnimation.cancel();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frg_battery_indicator, container, false);
        mBattery = rootView.findViewById(R.id.battery);
        mBatteryIcon = rootView.findViewById(R.id.battery_icon);
        mBatteryLevel = rootView.findViewById(R.id.battery_level);
        mBatteryAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.battery_opacity);
        mBatteryLevelInPercents = (ImageBasedNumberView) rootView.findViewById(R.id.battery_level_in_percent);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Battery-changed is a sticky broadcast, so registering here also delivers the current
        // state at once.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getActivity().registerReceiver(mBatInfoReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws.
        getActivity().unregisterReceiver(mBatInfoReceiver);
    }
}
