/*
 * Shows a message with up to two buttons inside the shared styled frame: the constructor inflates
 * the alert body, after which callers set the message text and wire each button by its view id.
 * Every button click first runs the caller's listener, if there is one, and then dismisses the
 * dialog.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.R;

public class CustomAlertDialog extends StyledDialog {
    Typeface font;

    public CustomAlertDialog(Context context) {
        super(context);

        // Must run before any setter below, because they look up views that exist only once this
        // body layout has been inflated.
        setBodyLayout(R.layout.dialog_alert);
    }

    public void setMessage(String message) {
        TextView messageView = getMessageView();
        messageView.setText(message);
    }

    public void setMessage(int resId) {
        TextView messageView = getMessageView();
        messageView.setText(resId);
    }

    private TextView getMessageView() {
        return (TextView) findViewById(R.id.message);
    }

    private Button getPositiveButton() {
        return (Button) findViewById(R.id.positive_button);
    }

    private Button getNegativeButton() {
        return (Button) findViewById(R.id.negative_button);
    }

    public void setPositiveButton(int textResId, View.OnClickListener listener) {
        setButton(R.id.positive_button, textResId, listener);
    }

    public void setNegativeButton(int textResId, View.OnClickListener listener) {
        setButton(R.id.negative_button, textResId, listener);
    }

    /**
     * A null listener is allowed, and the button then only closes the dialog. Calling this twice
     * for one button replaces the earlier click handler and label.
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
