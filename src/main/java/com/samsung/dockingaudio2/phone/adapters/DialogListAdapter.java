/*
 * Backs a single-choice dialog list. Each row shows the "name" entry of one map, and a check image
 * marks the chosen row. The constructor finds the starting row from a stored preference. getView
 * binds rows and records their holders, and setCheck later moves the check through those holders.
 */
package com.samsung.dockingaudio2.phone.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogListAdapter extends BaseAdapter {
	ArrayList<HashMap<String, Object>> mTimes;
	LayoutInflater mInflater;
	/**
	 * Index of the checked row. When no value matches it ends at values.length, so no row shows
	 * the check.
	 */
	int mNumber;

	Typeface font;

	/**
	 * Every holder bound so far, so setCheck can reach rows already on screen. getView keeps
	 * duplicates out.
	 */
	ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

	public DialogListAdapter(ArrayList<HashMap<String, Object>> titles,
			Context context, String pref_name,
			String[] values) {
		mTimes = titles;
		mInflater = LayoutInflater.from(context);
		// A missing preference falls back to "1", which must appear in values for any row to start
		// checked.
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(pref_name, "1");

		int count = values.length;
		// The search stops at the first match. For example, value "2" with values {"1","2"} leaves
		// 1, and no match leaves 2.
		for (mNumber = 0; mNumber < count; mNumber++) {
			if (value.equals(values[mNumber]))
				break;
		}
	}

	public int getCount() {
		return mTimes.size();
	}

	public Object getItem(int i) {
		return mTimes.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_view_item_standby,
					null);
			holder = new ViewHolder();
			holder.v = (TextView) convertView.findViewById(R.id.text_standby);
			holder.check = (ImageView) convertView
					.findViewById(R.id.image_standby);

			// A new row starts invisible from the layout; a recycled row is set either way below.
			if (position == mNumber)
				holder.check.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.check.setVisibility(position == mNumber ? View.VISIBLE : View.INVISIBLE);
		}
		holder.v.setText((String) (mTimes.get(position)).get("name"));
		// Kept up to date on every bind, so setCheck matches a recycled holder by the row it
		// currently shows.
		holder.position = position;
		if (!holders.contains(holder)) {
			holders.add(holder);
		}

		return convertView;

	}


	/**
	 * Moves the check on the rows inflated so far, matched by the position they were last bound to,
	 * and remembers it for rows bound later.
	 */
	public void setCheck(int position) {
		mNumber = position;
		int count = holders.size();
		for (int i = 0; i < count; i++) {
			ViewHolder h = holders.get(i);

			if (h.position == position) {
				h.check.setVisibility(View.VISIBLE);
			} else {
				h.check.setVisibility(View.INVISIBLE);

			}
		}
	}

	class ViewHolder {
		TextView v;
		ImageView check;
		int position;
	}

}
