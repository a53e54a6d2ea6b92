/*
 * Lets the user preview and save the screen brightness of this dialog's window with a slider. The
 * last saved level is kept in default shared preferences under brightness_value as a fraction from
 * 0 to 1, and mBrightnessValue mirrors it so Cancel can restore the window. Dragging changes only
 * the window. OK writes the level to the window and to preferences, then sends a broadcast, and
 * Cancel puts the stored level back. Both buttons then dismiss through setButton.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.samsung.dockingaudio2.phone.R;

public class CustomBrightnessDialog extends StyledDialog {
    SeekBar mBrightnessBar;
    private SharedPreferences pref;
    /**
     * Last saved brightness fraction. It is read at startup, updated on OK, and used by Cancel to
     * undo a preview.
     */
    float mBrightnessValue;
    private Context mContext;

    public CustomBrightnessDialog(Context context) {
        super(context);
        mContext = context;
        setBodyLayout(R.layout.dialog_brightness);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs after the body is inflated because it finds the seek bar and both buttons in that
        // layout.
        prepareSeekBar();
    }

    private Button getNegativeButton() {
        return (Button) findViewById(R.id.negative_button);
    }

    private Button getPositiveButton() {
        return (Button) findViewById(R.id.positive_button);
    }

    private void prepareSeekBar(){
        mBrightnessBar = (SeekBar) findViewById(R.id.brightness_value);
        // With nothing stored this defaults to 0.5, which puts the bar at progress 50.
        mBrightnessValue= pref.getFloat("brightness_value", 0.5f);
        mBrightnessBar.setProgress((int)(mBrightnessValue*100));
        mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Captured when a drag begins. It stays null until the first touch, so progress set in
            // code before then leaves the window alone.
            private WindowManager.LayoutParams params;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Window window = getWindow();
                if(window != null && params !=null){
                    // Progress 0 and 1 are skipped, so those positions keep the last applied
                    // level. Progress 40 sets 0.40.
                    if(progress>1){
                        params.screenBrightness = (float) progress/100;
                        window.setAttributes(params);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Window window = getWindow();
                if(window != null){
                    params = window.getAttributes();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mBrightnessBar != null){
                    float brightness = (float)mBrightnessBar.getProgress()/100;
                    // never store a brightness of zero
                    if(brightness == 0.0f){
                        // Any other progress p is saved as p/100; for example, 73 gives 0.73.
                        brightness = 0.05f;
                    }
                    Window window = CustomBrightnessDialog.this.getWindow();
                    if(window!=null){
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.screenBrightness = brightness;
                        window.setAttributes(params);
                        // The level is saved only when a window exists. commit writes
                        // synchronously, so the value is stored before the broadcast goes out.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putFloat("brightness_value", brightness);
                        mBrightnessValue = brightness;
                        editor.commit();
                        mContext.sendBroadcast(new Intent("ACITON_CHANGE_BRIGHT"));
                    }
                }
            }
        });

        setNegativeButton(R.string.btn_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Window window = CustomBrightnessDialog.this.getWindow();
                if(window != null){
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Undoes any preview by restoring the last saved level and resets the bar to
                    // match; a saved 0.05 puts it at progress 5.
                    params.screenBrightness = mBrightnessValue;
                    window.setAttributes(params);
                    mBrightnessBar.setProgress((int)(mBrightnessValue*100));
                }
            }
        });
    }

    private void setPositiveButton(int textResId, View.OnClickListener listener) {
        setButton(R.id.positive_button, textResId, listener);
    }

    private void setNegativeButton(int textResId, View.OnClickListener listener) {
        setButton(R.id.negative_button, textResId, listener);
    }

    /**
     * Wraps the given listener so the dialog is dismissed after it runs. The listener may be null.
     */
    private void setButton(int btnId, int textResId, final View.OnClickListener listener) {
        Button btn = (Button) findViewById(btnId);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }

                dismiss();
            }
        });
        btn.setText(textResId);
    }
}
