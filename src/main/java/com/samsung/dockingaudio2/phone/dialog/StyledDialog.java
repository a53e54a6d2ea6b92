/*
 * Provides the common frame for the app's dialogs: a dialog with a transparent theme whose layout
 * holds a title view and a body container. Subclasses fill the body with setBodyLayout or setView
 * after construction and then set the title.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.R;

/* A custom dialog with transparent style */
public class StyledDialog extends Dialog {
    public StyledDialog(Context context) {
        super(context, R.style.TransparentDialogTheme);

        setContentView(R.layout.dialog_styled);
    }

    public void setBodyLayout(int layoutId) {
        RelativeLayout body = getBodyContainer();
        if (body != null) {
            // Inflates the layout as children of the body. If the frame has no body view, the call
            // does nothing.
            getLayoutInflater().inflate(layoutId, body);
        }
    }

    private RelativeLayout getBodyContainer() {
        return (RelativeLayout)findViewById(R.id.body);
    }

    public void setView(View view) {
        RelativeLayout body = getBodyContainer();
        if (body != null) {
            body.addView(view);
        }
    }

    /**
     * Assumes the frame layout contains the title1 view; without it this throws.
     */
    public void setTitle(String title) {
        TextView titleView = getTitleTextView();
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        TextView titleView = getTitleTextView();
        titleView.setText(resId);
    }

    private TextView getTitleTextView() {
        return (TextView) findViewById(R.id.title1);
    }
}
