/*
 * Shows the time of the next enabled alarm as four digit images plus an AM/PM marker, with a
 * button that opens an alarm screen. Each onStart calls setAlarm, which first resolves a launch
 * intent through checkAlarm; with none, the whole fragment view is hidden. Otherwise
 * getNearestEnabledAlarm reads the provider's alarm rows and returns the earliest active alert
 * time. That time is formatted in the user's time format, split on AM/PM, and drawn digit by digit
 * through setAlarmTime and setImgNumber. Any failure in reading or formatting falls back to
 * hideAlarmTime, which shows the button label instead of the digits.
 */
package com.samsung.dockingaudio2.phone.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.util.Log;

import java.text.DateFormat;
import java.util.Date;

public class AlarmFragment extends Fragment {
    /**
     * Content provider queried for the columns active and alerttime; when no provider answers this
     * URI the query returns no cursor and the fragment falls back to the plain button.
     */
    public static final Uri ALARM_URI = Uri.parse("content://com.samsung.sec.android.clockpackage/alarm");

    /**
     * Set on each onStart by setAlarm; null means no alarm app was found, and the click handler
     * then does nothing.
     */
    private Intent alarmIntent;
    private ImageView mViewAm;
    private ImageView mViewPm;
    private ImageView mViewLaunch;
    private ImageView mViewFirst;
    private ImageView mViewSecond;
    private ImageView mViewThird;
    private ImageView mViewFourth;
    private LinearLayout mViewAlarmTime;
    /**
     * Holds the AM/PM images; hidden whenever the digits are hidden, and also when the formatted
     * time carries neither marker.
     */
    private LinearLayout mViewAlarmScale;
    private Button mButtonAlarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frg_alarm, container, false);
        mViewAm = (ImageView) rootView.findViewById(R.id.img_alarm_am);
        mViewPm = (ImageView) rootView.findViewById(R.id.img_alarm_pm);
        mViewLaunch = (ImageView) rootView.findViewById(R.id.img_alarm_launch);
        mViewFirst = (ImageView) rootView.findViewById(R.id.img_alarm_first);
        mViewSecond = (ImageView) rootView.findViewById(R.id.img_alarm_second);
        mViewThird = (ImageView) rootView.findViewById(R.id.img_alarm_third);
        mViewFourth = (ImageView) rootView.findViewById(R.id.img_alarm_fourth);
        mViewAlarmTime = (LinearLayout) rootView.findViewById(R.id.layout_alarm_time);
        mViewAlarmScale = (LinearLayout) rootView.findViewById(R.id.layout_alarm_scale);
        mButtonAlarm = (Button) rootView.findViewById(R.id.btn_alarm);
        mButtonAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alarmIntent != null)
                    startActivity(alarmIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so an alarm changed elsewhere while this screen was stopped is
        // shown when it returns.
        setAlarm();
    }

    private void setAlarm() {
        alarmIntent = checkAlarm();

        if (alarmIntent == null) {
            // Without an alarm intent the fragment removes itself from the layout; this happens
            // only below KitKat, since checkAlarm returns an intent on every later version.
            getView().setVisibility(View.GONE);
        }
        else {
            try {
                Date alarm_date = getNearestEnabledAlarm();
                if (alarm_date == null) {
                    hideAlarmTime();
                }
                else {
                    showAlarmTime();
                    // Follows the device's 12- or 24-hour setting, so the string may or may not
                    // end in an AM/PM marker.
                    DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
                    String formatted_date = dateFormat.format(alarm_date);
                    if (formatted_date.contains("PM")) {
                        mViewAm.setVisibility(View.GONE);
                        mViewPm.setVisibility(View.VISIBLE);
                        // Dropping the last three characters strips the space and marker, so "7:30
                        // PM" becomes "7:30".
                        setAlarmTime(formatted_date.substring(0, formatted_date.length() - 3));
                    } else if (formatted_date.contains("AM")) {
                        mViewAm.setVisibility(View.VISIBLE);
                        mViewPm.setVisibility(View.GONE);
                        setAlarmTime(formatted_date.substring(0, formatted_date.length() - 3));
                    } else {
                        // 24-hour output such as "19:45" is drawn as it is, and the AM/PM images
                        // are hidden.
                        setAlarmTime(formatted_date);
                        mViewAlarmScale.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {
                // Reached when the provider gives no cursor (UnsupportedOperationException) or
                // when any other call above throws; the button label then replaces the digits.
                hideAlarmTime();
            }
        }
    }

    private void showAlarmTime() {
        // The label is cleared while the digits are shown; hideAlarmTime puts it back from
        // resources.
        mButtonAlarm.setText("");
        mViewAlarmTime.setVisibility(View.VISIBLE);
        mViewAlarmScale.setVisibility(View.VISIBLE);
    }

    private void hideAlarmTime() {
        mButtonAlarm.setText(getActivity().getResources().getString(R.string.btn_alarm));
        mViewAlarmTime.setVisibility(View.GONE);
        mViewAlarmScale.setVisibility(View.GONE);
    }

    /**
     * Expects H:MM or HH:MM, with the colon at index 1 or 2 skipped. "7:30" gives 0,7,3,0 and
     * "12:05" gives 1,2,0,5; any other length leaves the digit images as they were.
     */
    private void setAlarmTime(String time) {
        if (time.length() == 4) {
            setImgNumber("0", mViewFirst);
            setImgNumber(time.substring(0, 1), mViewSecond);
            setImgNumber(time.substring(2, 3), mViewThird);
            setImgNumber(time.substring(3, 4), mViewFourth);
        }
        else if (time.length() == 5){
            setImgNumber(time.substring(0, 1), mViewFirst);
            setImgNumber(time.substring(1, 2), mViewSecond);
            setImgNumber(time.substring(3, 4), mViewThird);
            setImgNumber(time.substring(4, 5), mViewFourth);
        }
    }

    /**
     * Sets the brown digit drawable for one character; a null view, an empty string or a non-digit
     * leaves the image untouched.
     */
    private void setImgNumber(String letter, ImageView view) {
        if (view == null) return;
        if (letter.length() == 0) return;
        if (letter.equals("0"))
            view.setImageResource(R.drawable.alarm_num_0_brown);
        else if (letter.equals("1"))
            view.setImageResource(R.drawable.alarm_num_1_brown);
        else if (letter.equals("2"))
            view.setImageResource(R.drawable.alarm_num_2_brown);
        else if (letter.equals("3"))
            view.setImageResource(R.drawable.alarm_num_3_brown);
        else if (letter.equals("4"))
            view.setImageResource(R.drawable.alarm_num_4_brown);
        else if (letter.equals("5"))
            view.setImageResource(R.drawable.alarm_num_5_brown);
        else if (letter.equals("6"))
            view.setImageResource(R.drawable.alarm_num_6_brown);
        else if (letter.equals("7"))
            view.setImageResource(R.drawable.alarm_num_7_brown);
        else if (letter.equals("8"))
            view.setImageResource(R.drawable.alarm_num_8_brown);
        else if (letter.equals("9"))
            view.setImageResource(R.drawable.alarm_num_9_brown);
    }

    /**
     * Below KitKat, probes a fixed list of clock activities in order and returns a launcher intent
     * for the first one the package manager knows. From KitKat on, it returns the standard
     * show-alarms action without checking for a handler.
     */
    private Intent checkAlarm() {
        Intent intent;
        PackageManager pm = getActivity().getPackageManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String[][] alarms = {
                    {"com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                    {"com.android.deskclock", "com.android.deskclock.AlarmClock"},
                    {"com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                    {"com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                    {"com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.alarm.Alarm"},
            };
            for (String[] impl : alarms) {
                String packageName = impl[0];
                String className = impl[1];
                try {
                    ComponentName cn = new ComponentName(packageName, className);
                    // Throws NameNotFoundException when the component is not installed, which
                    // moves the loop on to the next candidate.
                    pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
                    intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(cn);
                    return intent;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("Package " + packageName + " isn't installed on this device");
                }
            }
            // None of the candidates exists on the device.
            return null;
        }
        else {
            intent = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
            return intent;
        }
    }

    /**
     * Returns the smallest alerttime among active rows, but only if that time minus now is under
     * 86400000 ms (24 hours); with no active rows, or a later time, it returns null. Throws
     * UnsupportedOperationException when the provider gives no cursor.
     */
    private Date getNearestEnabledAlarm() throws UnsupportedOperationException {
        Cursor cur = getActivity().getContentResolver().query(ALARM_URI, new String[]{"active", "alerttime"}, null, null, null);
        if (cur == null) throw new UnsupportedOperationException();

        try {
            if (cur.moveToFirst()) {
                // Stays 0 when no row has active equal to "1", which skips the second pass.
                long min_alert = 0;
                do
                    if (cur.getString(0).equals("1")) {
                        min_alert = cur.getLong(1);
                        break;
                    }
                while (cur.moveToNext());

                if (min_alert != 0) {
                    // The second pass starts at that same row and scans the rest; any row whose
                    // active value is not "0" takes part.
                    do {
                        if (!cur.getString(0).equals("0")) {
                            long alert = cur.getLong(1);
                            if (alert < min_alert) min_alert = alert;
                        }
                    } while (cur.moveToNext());

                    // Example: an alert 3 hours away gives a difference of about 10800000, below
                    // the limit, so it is returned; one 2 days away gives null.
                    if (min_alert - System.currentTimeMillis() < 86400000) {
                        return new Date(min_alert);
                    }
                }
            }
            else {
                Log.d("AlarmDatabase: No enabled alarms");
            }
        } finally {
            // Closed on every path, also when there is no row, no active row or a row throws.
            cur.close();
        }

        return null;
    }

}
