/*
 * Fetches weather and city lists from a remote XML service and caches weather in
 * SharedPreferences. getWeatherInfo uses the cached time, city and language to decide whether to
 * start a background GetWeatherInfoTask, then returns what the cache already holds. The task
 * parses with AccuWeatherHandler, writes every value back to the preferences and notifies the
 * IWeatherUpdated listener. getLoadCityList runs LoadCityList, which parses cities with
 * AccuCityHandler and, on success, stores a Container that getReturnRes hands out once the
 * ICityList listener fires.
 */
package com.samsung.dockingaudio2.phone.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.util.Log;
import com.samsung.dockingaudio2.phone.util.StreamHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Class work with xml answer for Cities list and Weather info */
public class WeatherProvider 
{   
	public void setOnWeatherUpdatedListener(IWeatherUpdated listener) {
        this.onWeatherUpdatedListener = listener;
    }
	
	public void setOnCityListListener(ICityList listener) {
        this.onCityListListener = listener;
    }
	
	private GetWeatherInfoTask task;
	/**
	 * Cancels only the most recent weather task. City list tasks are not tracked here.
	 */
	public void stopProcess() 
	{
		if (task != null)
		{
			if (!task.isCancelled())
			{
				task.cancel(true);
			}
		}
	}

    private IWeatherUpdated onWeatherUpdatedListener;
    
    private ICityList onCityListListener;
	
	/**
	 * Returns the cached report, not the freshly fetched one: a refresh, if started, finishes
	 * later and signals through the listener. Returns null for an empty city ID or when the cache
	 * lacks any required message or icon.
	 */
	public CurrentWeatherState getWeatherInfo(SharedPreferences preference, String cityID, Context context)
	{
        if (cityID == null || cityID.length() == 0) {
            return null;
        }

		int old_time;
		int new_time;
		String old_city;
		String lang_id;
		String new_lang_id;
		pref = preference;
		old_time = pref.getInt("last_weather", 0);
		new_time = getCurrentTime();
		mTempScale = pref.getBoolean("pref_temp_scale", true);
		old_city = pref.getString("pref_old_city", "");
		lang_id = pref.getString("language_id", "");
		new_lang_id = getLanguageId(context);

		// Refresh when at least 10 minutes have passed, when the clock moved back 10 or more, or
		// when the city or language changed. E.g. a cache written at minute 1000 and read at
		// minute 1006, with the same city and language, is reused.
		if ( (new_time - old_time >= 10) || (new_time - old_time <= -10) || !old_city.equals(cityID) ||
				!lang_id.equals(new_lang_id)) // wait at least 10 min to get new data
		{
			SharedPreferences.Editor editor = pref.edit();
			// The language is committed before the task starts because the task reads it back from
			// the preferences to build its query.
			editor.putString("language_id", new_lang_id);
			editor.commit();
			task = new GetWeatherInfoTask();
			task.execute(cityID);
		} // get new data

		CurrentWeatherState state = new CurrentWeatherState();
		state.currentIcon = pref.getString("current_icon", "");
		for (int i = 0; i < 7; i++) // 0-6 => 7 elements
		{
			state.dayIcon[i] = pref.getString("day_icon" + i, "");
			state.nightIcon[i] = pref.getString("night_icon" + i, "");
			state.dayName[i] = pref.getString("day_name" + i, "");// day's name
		}
		state.currentMsg = pref.getString("current_msg", "");
		state.currentDayMsg = pref.getString("day_msg", "");
		state.currentNightMsg = pref.getString("night_msg", "");
		// Temperatures are not part of this check, only the four messages and the fourteen icons.
		if (!checkDataInside(state)) // if not all data is inside preferences
		{ 
		    return null;
		}
		
		String cur_t = pref.getString("current_temp", "");
		// Values are cached in Celsius because the query asks for metric units, so only the
		// Fahrenheit branch converts.
		if (mTempScale) // Celsius
		{
			state.currentTemperature = cur_t;
			for (int i = 0; i < 7; i++) 
			{
				String high_t = pref.getString("high_temp" + i, "");
				String low_t = pref.getString("low_temp" + i, "");
				state.highTemperature[i] = high_t;
				state.lowTemperature[i] = low_t;
			}
		} 
		else // Fahrenheit
		{
			// Integer arithmetic: 21 °C gives 21 * 9 / 5 = 37, plus 32, so 69.
			state.currentTemperature = Integer.toString((Integer
					.parseInt(cur_t) * 9 / 5) + 32);
			for (int i = 0; i < 7; i++) 
			{
				String high_t = pref.getString("high_temp" + i, "");
				String low_t = pref.getString("low_temp" + i, "");
				int viewTempH = (Integer.parseInt(high_t) * 9 / 5) + 32;
				state.highTemperature[i] = Integer.toString(viewTempH);
				int viewTempL = (Integer.parseInt(low_t) * 9 / 5) + 32;
				state.lowTemperature[i] = Integer.toString(viewTempL);
			}
		}
		return state;
	}

	/**
	 * Static, so every instance and task uses whichever preferences were passed in most recently
	 * by getWeatherInfo or getLoadCityList.
	 */
	private static SharedPreferences pref;

	private static int getCurrentTime()
	{
		Calendar c = Calendar.getInstance();
		return (int) (c.getTimeInMillis() / 60000); // minutes since 1970, so days and hours count
	}

	Container container;

	private class GetWeatherInfoTask extends AsyncTask<String, Void, Boolean> 
	{
        @Override
		protected Boolean doInBackground(String... params) {
			String city = "";
			if (params.length > 0) {
				city = params[0];
			}

			InputStream stream = null;

			try {
				// Falls back to language 1 when no language has been stored yet.
				String lang_id = pref.getString("language_id", "");
				if (lang_id.length() == 0) {
					lang_id = Integer.toString(1);
				}

				String queryString = "http://samsungtv.accu-weather.com/widget/samsungtv/weather-data.asp?location="
						+ city + "&metric=1&langid=" + lang_id;
				// Spaces in the city or language are encoded so the URL stays valid.
				URL url = new URL(queryString.replace(" ", "%20"));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				AccuWeatherHandler gwh = new AccuWeatherHandler();
				xr.setContentHandler(gwh);
				stream = url.openStream();
				xr.parse(new InputSource(stream));
				CurrentWeatherState state = gwh.getWeatherState();
				if (state == null) return null;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("day_msg", state.currentDayMsg);
				editor.putString("night_msg", state.currentNightMsg);
				editor.putString("current_temp", state.currentTemperature);
				editor.putString("current_icon", state.currentIcon);
				editor.putString("current_msg", state.currentMsg);
				for (int i = 0; i < 7; i++) 
				{
					editor.putString("day_icon" + i, state.dayIcon[i]);
					editor.putString("night_icon" + i, state.nightIcon[i]);
					editor.putString("day_name" + i, state.dayName[i]);// day's name
																		// for day
					editor.putString("high_temp" + i, state.highTemperature[i]);
					editor.putString("low_temp" + i, state.lowTemperature[i]);
				}
				// The timestamp and city are written only after a successful parse, so a failed
				// fetch leaves the old time in place and the next getWeatherInfo call retries.
				editor.putInt("last_weather", getCurrentTime());
				editor.putString("pref_old_city", city); // the cache is this city's once its data is in
				editor.commit();
			} catch (UnknownHostException e) {
				Log.e("WeatherQueryError", e);
				// False suppresses the listener call in onPostExecute.
				return false;
			} catch (Exception e) {
				Log.e("WeatherQueryError", e);
				return false;
			} finally {
				StreamHelper.close(stream);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The listener hears only of successful refreshes; failures are
			// only logged.
			if (result != null && result) {
				if (WeatherProvider.this.onWeatherUpdatedListener != null) {
					WeatherProvider.this.onWeatherUpdatedListener.onWeatherUpdated();
				}
			}
		}
	}

	private static boolean mTempScale;

	private static boolean checkDataInside(CurrentWeatherState state)
	{
		if (
				(state.currentDayMsg.length() == 0) || (state.currentIcon.length() == 0) 
				|| (state.currentNightMsg.length() == 0) || (state.currentMsg.length() == 0) 
			   ) 
		{
			return false;
		}
		for (int i = 0; i < 7; i++) 
		{
			if ((state.dayIcon[i].length() == 0) || (state.nightIcon[i].length() == 0)) 
			{
				return false;
			}
		}
		return true; 
	}

	/**
	 * Parallel arrays read by LoadCityList. The caller must assign both before getLoadCityList,
	 * with index i of one matching index i of the other.
	 */
	public String[] languages_names;
	public String[] languages_id;

	/**
	 * Looks up the default locale's language among the resource names and returns the ID at the
	 * same index, or the first ID when nothing matches. E.g. with names {en, de} and locale de, it
	 * returns languages_id[1].
	 */
	private static String getLanguageId(Context context)
	{
		String[] languages_id = context.getResources().getStringArray(R.array.array_languages_id);
		String[] languages_names = context.getResources().getStringArray(R.array.array_languages_names);
		String locale = Locale.getDefault().getLanguage();
		boolean found = false; 
		int i = 0; 
		int count = languages_names.length;
		while (i < count) 
		{
			if (languages_names[i].equals(locale)) 
			{
				found = true;
				break;
			}
			++i;
		}
		if (!found)
		{
			i = 0;
		}
		return languages_id[i];
	}

	private class LoadCityList extends AsyncTask<String, Void, Container> 
	{

		@Override
		protected Container doInBackground(String... values) 
		{
			Container container = null;
			// Anything but exactly one country argument yields null, so the listener is not
			// called.
			if (values.length == 1) 
			{
				String country = values[0];
				InputStream stream = null;
				try
				{
					String locale = Locale.getDefault().getLanguage();
					boolean found = false; 
					int i = 0; 
					int count = languages_names.length;
					while (i < count) 
					{
						if (languages_names[i].equals(locale)) 
						{
							found = true;
							break;
						}
						++i;
					}
					if (!found)
					{
						i = 0;
					}

					String queryString = "http://samsungtv.accu-weather.com/widget/samsungtv/city-select.asp?country=" + country + "&langid=" + languages_id[i];
					// The chosen language is stored so that later weather queries use the same
					// one.
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("language_id", languages_id[i]);
					edit.commit();
					URL url = new URL(queryString.replace(" ", "%20"));
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					AccuCityHandler cityHandler = new AccuCityHandler();
					xr.setContentHandler(cityHandler);
					stream = url.openStream();
					xr.parse(new InputSource(stream));
					WeatherProvider.this.container = new Container();
					WeatherProvider.this.container.CityNames = cityHandler.getCityList();
					WeatherProvider.this.container.ID_City = cityHandler.getCityIDs();
					container = WeatherProvider.this.container;
				}
				catch (Exception e)
				{
					Log.e("WeatherQueryError", e);
				}
				finally
				{
					StreamHelper.close(stream);
				}
			}

			return container;
		}

		@Override
		protected void onPostExecute(Container result) {
			super.onPostExecute(result);
			if (result != null) {
				// Set on the UI thread before the listener fires, so getReturnRes already returns
				// this list inside onCityList.
				res = result;
				if (WeatherProvider.this.onCityListListener != null) {
					WeatherProvider.this.onCityListListener.onCityList();
				}
			}
		}
	}

	private Container res;
	/**
	 * Returns null until a city list load has succeeded.
	 */
	public Container getReturnRes()
	{		
		return res;
	}

	public void getLoadCityList(String countryID, SharedPreferences preferences)
	{
		pref = preferences;
		new LoadCityList().execute(countryID);
	}
	

}
