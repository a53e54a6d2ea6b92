package com.samsung.dockingaudio2.phone.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.weather.Container;
import com.samsung.dockingaudio2.phone.weather.ICityList;
import com.samsung.dockingaudio2.phone.weather.WeatherProvider;

import java.util.ArrayList;

/**
 * Weather location: loads the cities of the country typed in and saves the one picked, whose
 * weather the home screen shows.
 */
public class LocationActivity extends Activity implements ICityList {
	public static final String PREF_CITY_ID = "pref_city_id";
	public static final String PREF_CITY_NAME = "pref_city_name";

	private final WeatherProvider mWeatherProvider = new WeatherProvider();
	private ArrayAdapter<String> mAdapter;
	private SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		mWeatherProvider.languages_names = getResources().getStringArray(R.array.array_languages_names);
		mWeatherProvider.languages_id = getResources().getStringArray(R.array.array_languages_id);
		mWeatherProvider.setOnCityListListener(this);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.list_city);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Container cities = mWeatherProvider.getReturnRes();
				pref.edit().putString(PREF_CITY_ID, cities.ID_City.get(position))
						.putString(PREF_CITY_NAME, cities.CityNames.get(position)).commit();
				finish();
			}
		});

		findViewById(R.id.btn_find_city).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.clear();
				String country = ((EditText) findViewById(R.id.edit_country)).getText().toString().trim();
				mWeatherProvider.getLoadCityList(country, pref);
			}
		});
	}

	@Override
	public void onCityList() {
		mAdapter.clear();
		mAdapter.addAll(mWeatherProvider.getReturnRes().CityNames);
	}
}
