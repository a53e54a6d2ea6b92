/*
 * Presents the audio body layout in the styled frame with a single OK button that closes it. The
 * button is wired in the constructor, so the dialog is ready to show as soon as it is built.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.samsung.dockingaudio2.phone.R;

public class CustomAudioDialog extends StyledDialog {
    private SharedPreferences pref;

    public CustomAudioDialog(Context context) {
        super(context);

        setBodyLayout(R.layout.dialog_audio);

        pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The wrapper added by setButton also dismisses once this listener returns.
        setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void setPositiveButton(int textResId, View.OnClickListener listener) {
        setButton(R.id.positive_button, textResId, listener);
    }

    /**
     * Finds the button in the inflated body, so the body layout must already be set. It replaces
     * any earlier click handler and takes its label from a string resource.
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
