/*
 * Shows a styled dialog listing music players and launches the one the user taps. The list of maps
 * comes through the constructor and is handed to MusicPlayersListAdapter. On a tap, the adapter's
 * package and class name lists give the component, and launchComponent starts it in a new task
 * before the dialog is dismissed.
 */
package com.samsung.dockingaudio2.phone.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.adapters.MusicPlayersListAdapter;
import com.samsung.dockingaudio2.phone.dialog.StyledDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicAppDialogFragment extends DialogFragment {

    private ArrayList<HashMap<String, Object>> playersList;

    /**
     * The empty constructor lets the framework re-create the fragment; an instance made this way
     * has no player list.
     */
    public MusicAppDialogFragment() {
    }

    public MusicAppDialogFragment(ArrayList<HashMap<String, Object>> playersList) {
        this.playersList = playersList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a list, as after re-creation through the empty constructor, no dialog is built.
        if (playersList == null)
            return null;
        StyledDialog dialog = new StyledDialog(getActivity());
        dialog.setBodyLayout(R.layout.players_list);
        ListView lv = (ListView) dialog.findViewById(R.id.players_list_view);
        lv.setAdapter(new MusicPlayersListAdapter(playersList, getActivity()));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicPlayersListAdapter adapter = (MusicPlayersListAdapter)parent.getAdapter();
                // The position indexes both packageName and name on the adapter, so those lists
                // must line up with the rows shown.
                launchComponent(adapter.packageName.get(position), adapter.name.get(position));
                MusicAppDialogFragment.this.dismiss();
            }
        });

        dialog.setTitle(R.string.btn_launch_music_app);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returns false without launching if either name is null, otherwise true after starting the
     * activity; startActivity throws if the component cannot be found.
     */
    public boolean launchComponent(String strPkg, String strCls) {
        if ((strPkg == null) || (strCls == null)) return false;

        Intent launch_intent = new Intent(Intent.ACTION_MAIN);
        launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        launch_intent.setComponent(new ComponentName(strPkg, strCls));
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(launch_intent);
        return true;
    }
}
