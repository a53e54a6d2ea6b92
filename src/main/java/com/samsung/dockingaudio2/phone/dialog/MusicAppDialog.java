/*
 * Lists music players and launches the one the user taps. The caller supplies the player data as a
 * list of maps, and the adapter exposes parallel packageName and name lists that are read here by
 * row position. A tap starts that component as a launcher activity in a new task and then closes
 * the dialog, whether or not the launch went ahead.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.adapters.MusicPlayersListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicAppDialog extends StyledDialog {
    public MusicAppDialog(Context context,
            ArrayList<HashMap<String, Object>> playersList) {
        super(context);

        setBodyLayout(R.layout.players_list);

        ListView listView = (ListView) findViewById(R.id.players_list_view);
        listView.setAdapter(new MusicPlayersListAdapter(playersList,
                getContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                MusicPlayersListAdapter adapter = (MusicPlayersListAdapter) parent
                        .getAdapter();
                // The return value is ignored, so a row with a null package or class name only
                // closes the dialog.
                launchComponent(adapter.packageName.get(position),
                        adapter.name.get(position));

                dismiss();
            }
        });

        setTitle(R.string.btn_launch_music_app);

        setCancelable(true);
    }

    /**
     * Returns false without launching if either part of the component is null. Otherwise it starts
     * the activity and returns true.
     */
    public boolean launchComponent(String packageName, String name) {
        if (packageName == null || name == null) {
            return false;
        }

        Intent launch_intent = new Intent(Intent.ACTION_MAIN);
        launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        launch_intent.setComponent(new ComponentName(packageName, name));
        // NEW_TASK is required when an activity is started from a context that is not itself an
        // Activity.
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(launch_intent);

        return true;
    }
}
