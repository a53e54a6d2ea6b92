/*
 * Checks the city search screen and the home screen's weather against WeatherServer, which is
 * started before each test. AsyncTask work goes to a paused executor, and fetch runs the queued
 * requests, then idles the main looper so their results reach the screen. fetch returns how many
 * requests ran, which lets each test assert that exactly one request was made and that later
 * screens read the cache instead of asking again.
 */
package com.samsung.dockingaudio2.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.activities.HomeActivity;
import com.samsung.dockingaudio2.phone.activities.LocationActivity;
import com.samsung.dockingaudio2.phone.stubs.WeatherServer;
import com.samsung.dockingaudio2.phone.weather.WeatherProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 6 and 7: the city list and the weather, from the weather service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /** Holds the AsyncTasks' background work (the requests) until fetch() runs it. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Default shared preferences of the test application, which the tests seed and then read back.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        WeatherServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the queued requests, then their onPostExecute; returns how many requests ran. */
    private int fetch() {
        // runAll returns how many tasks it ran, and the tests use that as the request count.
        int requests = background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return requests;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void cityListOfCountryLoadsAndPickSavesCity() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        EditText country = activity.findViewById(R.id.edit_country);
        ListView list = activity.findViewById(R.id.list_city);

        country.setText("Atlantis");
        activity.findViewById(R.id.btn_find_city).performClick();
        // An unknown country still makes one request but fills no rows.
        assertEquals(1, fetch());
        assertEquals(0, list.getAdapter().getCount());

        country.setText("United Kingdom");
        activity.findViewById(R.id.btn_find_city).performClick();
        assertEquals(1, fetch());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("London", list.getItemAtPosition(0));
        list.performItemClick(null, 1, 1);
        // Picking row 1 stores both the city id and the city name, then closes the screen.
        assertEquals("EDI", pref.getString(LocationActivity.PREF_CITY_ID, null));
        assertEquals("Edinburgh", pref.getString(LocationActivity.PREF_CITY_NAME, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShowsFetchedWeatherThenCacheInFahrenheit() {
        // Stored before the activity is built, so the home screen's first request asks for LON.
        pref.edit().putString(LocationActivity.PREF_CITY_ID, "LON").commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Nothing is shown until the queued request has run.
        assertEquals("", text(home, R.id.weather_temp));

        // One request; onWeatherUpdated reads the fresh cache without asking again.
        assertEquals(1, fetch());
        assertFalse(background.hasQueuedTasks());
        assertEquals("12\u00b0C", text(home, R.id.weather_temp));
        assertEquals("Cloudy & mild", text(home, R.id.weather_msg));

        // With pref_temp_scale false the same cached reading is shown in Fahrenheit: 12 °C works
        // out to 53.6 °F, and the screen is expected to show 53.
        pref.edit().putBoolean("pref_temp_scale", false).commit();
        // Pause and resume redraw from the cache without queuing a new request.
        controller.pause().resume();
        assertFalse(background.hasQueuedTasks());
        assertEquals("53\u00b0F", text(home, R.id.weather_temp));
    }

    @Test
    public void unknownLocationLeavesCacheEmpty() {
        pref.edit().putString(LocationActivity.PREF_CITY_ID, "NOWHERE").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(1, fetch());
        assertEquals("", text(home, R.id.weather_temp));
        // Nothing was cached for the unknown id, so a direct lookup returns null.
        assertNull(new WeatherProvider().getWeatherInfo(pref, "NOWHERE", home));
    }
}
