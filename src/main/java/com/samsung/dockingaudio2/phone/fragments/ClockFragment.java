/*
 * Switches between an analog and a digital clock view and remembers the choice in the default
 * shared preferences. onResume applies the stored style, which defaults to analog. A tap anywhere
 * on the root view swaps the two views and saves the new style.
 */
package com.samsung.dockingaudio2.phone.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.dockingaudio2.phone.R;

public class ClockFragment extends Fragment {
    public static final String PREF_CLOCK_ANALOG = "pref_clock_analog";
    private View clockDigital;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frg_clock, container, false);
        clockDigital = rootView.findViewById(R.id.clock_digital);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // True when the digital view is showing, which means the tap switches to analog;
                // the same value is stored as the new analog flag.
                boolean digit = clockDigital.getVisibility() == View.VISIBLE;
                setViewVisible(R.id.clock_analog, digit);
                setViewVisible(R.id.clock_digital, !digit);
                saveClockStyle(digit);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean analog = isClockAnalog();
        setViewVisible(R.id.clock_analog, analog);
        setViewVisible(R.id.clock_digital, !analog);
    }
    private void setViewVisible(int viewId, boolean isVisible) {
        // Relies on getView, so it works only after onCreateView has returned; an id not found in
        // the layout is ignored.
        View view = getView().findViewById(viewId);
        if (view != null) {
            if (isVisible) {
                view.setVisibility(View.VISIBLE);
            }
            else {
                view.setVisibility(View.GONE);
            }
        }
    }
    private boolean isClockAnalog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getBoolean(PREF_CLOCK_ANALOG, true);
    }
    private void saveClockStyle(boolean isAnalog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit writes to storage synchronously on the calling thread.
        prefs.edit().putBoolean(PREF_CLOCK_ANALOG, isAnalog).commit();
    }
}
