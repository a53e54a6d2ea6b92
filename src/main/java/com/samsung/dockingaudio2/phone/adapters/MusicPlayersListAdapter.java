package com.samsung.dockingaudio2.phone.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the music player list. Each row shows "APP_ICON" and "APP_NAME"; packageName and
 * name hold each row's "PACKAGE" and "NAME" in row order.
 */
public class MusicPlayersListAdapter extends BaseAdapter {
	ArrayList<HashMap<String, Object>> mPlayers;
	LayoutInflater mInflater;

	public ArrayList<String> packageName = new ArrayList<String>();
	public ArrayList<String> name = new ArrayList<String>();

	public MusicPlayersListAdapter(ArrayList<HashMap<String, Object>> players, Context context) {
		mPlayers = players;
		mInflater = LayoutInflater.from(context);
		for (HashMap<String, Object> player : players) {
			packageName.add((String) player.get("PACKAGE"));
			name.add((String) player.get("NAME"));
		}
	}

	public int getCount() {
		return mPlayers.size();
	}

	public Object getItem(int i) {
		return mPlayers.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_player, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.player_icon);
			holder.name = (TextView) convertView.findViewById(R.id.player_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setImageDrawable((Drawable) mPlayers.get(position).get("APP_ICON"));
		holder.name.setText((CharSequence) mPlayers.get(position).get("APP_NAME"));

		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
	}

}
