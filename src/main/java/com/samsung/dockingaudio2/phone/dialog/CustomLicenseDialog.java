/*
 * Shows the licence layout inside the styled dialog frame and adds no buttons or behaviour.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.content.Context;

import com.samsung.dockingaudio2.phone.R;

public class CustomLicenseDialog extends StyledDialog {
    public CustomLicenseDialog(Context context) {
        super(context);

        setBodyLayout(R.layout.dialog_licence);
    }
}
