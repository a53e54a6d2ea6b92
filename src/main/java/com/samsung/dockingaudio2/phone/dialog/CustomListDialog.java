/*
 * Shows a single-choice list whose pick is saved as a string preference under a key the caller
 * supplies. names give the visible rows and values the stored strings, matched by index. Tapping a
 * row writes the matching value, tells the adapter to mark that row checked, and closes the
 * dialog.
 */
package com.samsung.dockingaudio2.phone.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.adapters.DialogListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomListDialog extends StyledDialog {
    SharedPreferences pref;
    String mPrefName;
    String[] mValues;

    public CustomListDialog(Context context, String[] names, String[] values, String pref_name) {
        super(context);

        mPrefName = pref_name;
        setBodyLayout(R.layout.dialog_standby);

        ListView listView = (ListView) findViewById(R.id.dlg_standby_listview);
        // stand_by unless the caller sets another title.
        setTitle(R.string.stand_by);

        ArrayList<HashMap<String, Object>> map_names = new ArrayList<HashMap<String, Object>>();
        // Each row map holds only its label, under the key name.
        for (int i = 0; i < names.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", names[i]);
            map_names.add(map);
        }
        listView.setAdapter(new DialogListAdapter(map_names, context, mPrefName, values));

        pref = PreferenceManager.getDefaultSharedPreferences(context);
        mValues = values;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SharedPreferences.Editor editor = pref.edit();
                // values must have at least as many entries as names, or tapping a row past its
                // end throws. commit writes synchronously before the dialog closes.
                editor.putString(mPrefName, mValues[position]);
                editor.commit();

                DialogListAdapter adapter = (DialogListAdapter) parent.getAdapter();
                adapter.setCheck(position);
                dismiss();
            }
        });

        // Allows the back key to close the dialog without changing the stored choice.
        setCancelable(true);
    }

    public void setOnDismissListener() {

    }
}
