/*
 * Shows a picker dialog of the Bluetooth devices passed in the launching intent's "BTDevices"
 * extra, and reports the outcome as a broadcast. A tap sends PICKUP_DIALOG_DEVICE_SELECTED with
 * the chosen address. A back-press cancel or the delayed handler message sends
 * PICKUP_DIALOG_CANCELED instead. This activity also listens for that cancel action, so any sender
 * of it, this activity included, closes the picker. The order built in onCreate is both the
 * display order and the order that tapped positions index into.
 */
package com.samsung.dockingaudio2.phone.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.autolaunch.LaunchAppService;
import com.samsung.dockingaudio2.phone.bt.BTDevices;
import com.samsung.dockingaudio2.phone.dialog.StyledDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PickUpDeviceDialog extends Activity {

    /**
     * Sent when a row is tapped; receivers read the device address from the "device.address"
     * extra.
     */
    public static final String PICKUP_DIALOG_DEVICE_SELECTED = "pick-up-dialog-device-selected";
    public static final String PICKUP_DIALOG_CANCELED = "pick-up-dialog-canceled";
    /**
     * The only message the handler gets. It is removed on selection, cancel, pause and external
     * cancel, so the timeout cannot fire after the picker has already ended.
     */
    private static final int MSG_SHOW_DIALOG_ID = 0;
    /**
     * Stays null when the intent has no "BTDevices" extra, hence the null checks in the receiver
     * and onPause. The dialog listeners use it unchecked, which holds because the dialog is only
     * shown on the path that also creates the handler.
     */
    Handler mHandler;

    private static final int DIALOG_PICKUP_DEVICE = 0;

    // BT devices shown in the dialog
    private ArrayList<BtDevice> discoveredAudioDocks = new ArrayList<BtDevice>();

    // DockEventReceiver's cancel on power connected or disconnected closes an open picker.
    private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_SHOW_DIALOG_ID);
            }
            // Removing the pending message first stops the timeout from firing after this finish.
            finish();
        }
    };

    private class BtDevice {
        public String name;
        public String address;
        public BtDevice(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BTTest","sPickUpDeviceDialog() onCreate is called.");
        super.onCreate(savedInstanceState);
        registerReceiver(mCancelReceiver, new IntentFilter(PICKUP_DIALOG_CANCELED));

        BTDevices devs = (BTDevices)getIntent().getSerializableExtra("BTDevices");

        // Without the extra, no dialog is shown and no timeout is scheduled. With an empty device
        // list the dialog still opens, showing no rows.
        if (devs != null) {
            if (devs.getCount() != 0) {
                // Audio docks are listed first
                List<String> names = devs.getDeviceNames();
                List<String> addresses = devs.getDeviceAddresses();
                for (int i = 0; i < devs.getCount(); i++) {
                    if (names.get(i).contains("W_Audio")) {
                        // Inserting at index 0 puts dock names ahead of the rest but reverses
                        // their order among themselves: input [A, W_Audio1, B, W_Audio2] becomes
                        // [W_Audio2, W_Audio1, A, B].
                        discoveredAudioDocks.add(0, new BtDevice(names.get(i), addresses.get(i)));
                    }
                    else {
                        discoveredAudioDocks.add(new BtDevice(names.get(i), addresses.get(i)));
                    }
                }
            }

            // showDialog leads to onCreateDialog, which reads discoveredAudioDocks, so the list
            // must be filled before this call.
            showDialog(DIALOG_PICKUP_DEVICE);

            mHandler = new Handler() {

                // Any message here ends the picker as a cancel, dismissing the dialog before
                // finishing the activity.
                @Override
                public void handleMessage(Message msg) {
                    sendCancelBroadcast();
                    dismissDialog(DIALOG_PICKUP_DEVICE);
                    finish();
                }

            };
            // Cancel the dialog automatically after 30 seconds
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG_ID, LaunchAppService.WAIT_PICKUP_DEVICE_TIMEOUT);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PICKUP_DEVICE:
                StyledDialog dialog = new StyledDialog(this);
                dialog.setContentView(R.layout.dialog_pickup_device);
                dialog.setCancelable(true);

                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/shadow_us.ttf");
                TextView header1 = (TextView)dialog.findViewById(R.id.dlg_pickup_header1);
                TextView header2 = (TextView)dialog.findViewById(R.id.dlg_pickup_header2);

                if (header1 != null) {
                    header1.setTypeface(myTypeface);
                }

                if (header2 != null) {
                    header2.setTypeface(myTypeface);
                }

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        com.samsung.dockingaudio2.phone.util.Log.d("Cancel dialog");
                        // The pending timeout is removed so it cannot send a second cancel
                        // broadcast.
                        mHandler.removeMessages(MSG_SHOW_DIALOG_ID);
                        finish();

                        // mCancelReceiver also gets this action and calls finish again.
                        sendCancelBroadcast();
                    }
                });

                ListView lv = (ListView) dialog.findViewById(R.id.dlg_pickup_device_list);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        // Get BT target address from BT device list
                        String address = discoveredAudioDocks.get(position).address;

                        com.samsung.dockingaudio2.phone.util.Log.d("Target device selected");
                        mHandler.removeMessages(MSG_SHOW_DIALOG_ID);
                        Intent intent = new Intent(PICKUP_DIALOG_DEVICE_SELECTED);
                        intent.putExtra("device.address", address);
                        sendBroadcast(intent);
                        finish();
                    }

                });

                // Add BT device list to list view
                List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                String alias;
                String name;

                for (BtDevice dev : discoveredAudioDocks) {
                    HashMap<String, String> mapping = new HashMap<String, String>();

                    // The alias is stored in the default shared preferences under the device
                    // address as key; with no stored entry it is null.
                    alias = pref.getString(dev.address, null);
                    name = dev.name;

                    mapping.put("name", name);
                    mapping.put("alias", alias);

                    data.add(mapping);
                }

                // The keys "name" and "alias" map by position onto the two view ids.
                SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.list_item_dlg_pickup,
                        new String[] { "name", "alias" },
                        new int[] { R.id.dlg_pickup_dev_name, R.id.dlg_pickup_dev_alias, });

                lv.setAdapter(adapter);

                return dialog;
            default:
                return null;
        }
    }

    private void sendCancelBroadcast() {
        Intent intent = new Intent(PICKUP_DIALOG_CANCELED);
        sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            // Once the activity has been paused, a resumed picker no longer closes by itself.
            mHandler.removeMessages(MSG_SHOW_DIALOG_ID);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the start of onCreate, which runs even when no dialog is
        // shown.
        unregisterReceiver(mCancelReceiver);
        super.onDestroy();
    }
}
