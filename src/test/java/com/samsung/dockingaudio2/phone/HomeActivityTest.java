package com.samsung.dockingaudio2.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.samsung.dockingaudio2.phone.activities.HomeActivity;
import com.samsung.dockingaudio2.phone.activities.SettingsActivity;
import com.samsung.dockingaudio2.phone.activities.WallpaperActivity;
import com.samsung.dockingaudio2.phone.autolaunch.LaunchAppService;
import com.samsung.dockingaudio2.phone.fragments.AlarmFragment;
import com.samsung.dockingaudio2.phone.fragments.BatteryFragment;
import com.samsung.dockingaudio2.phone.fragments.ClockFragment;
import com.samsung.dockingaudio2.phone.fragments.MusicAppFragment;
import com.samsung.dockingaudio2.phone.stubs.AlarmProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(AlarmProvider.class, AlarmProvider.AUTHORITY);
    }

    private HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private View fragmentView(HomeActivity home, int id) {
        return home.getSupportFragmentManager().findFragmentById(id).getView();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherOpensHomeWithItsPartsAndSettings() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        HomeActivity home = controller.get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_clock) instanceof ClockFragment);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_alarm) instanceof AlarmFragment);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_battery) instanceof BatteryFragment);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_music) instanceof MusicAppFragment);
        // started by hand, it looks for the dock itself
        assertEquals(LaunchAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertTrue(shadowOf(home).clickMenuItem(1));
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // a background picked there shows on return
        WallpaperHelper.saveToTempFile(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888),
                WallpaperHelper.getFullSavedPath(WallpaperHelper.SCALED_BACKGROUND));
        controller.pause().resume();
        assertTrue(home.findViewById(R.id.home_root).getBackground() instanceof BitmapDrawable);

        // a theme change comes back as "Theme" and relaunches the home screen
        shadowOf(home).receiveResult(settings, HomeActivity.RESULT_OK, new Intent().putExtra("Theme", true));
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dockLaunchLeavesConnectingToTheReceiver() {
        Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra(LaunchAppService.KEY_START_FROM_SERVICE, true)).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clockToggleIsSavedAndRestoredWithDigitsAndAmPm() {
        HomeActivity home = start();
        View clock = fragmentView(home, R.id.fragment_clock);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.clock_analog).getVisibility());
        ((View) clock.findViewById(R.id.clock_analog).getParent()).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(ClockFragment.PREF_CLOCK_ANALOG, true));

        View restored = fragmentView(start(), R.id.fragment_clock);
        assertEquals(View.GONE, restored.findViewById(R.id.clock_analog).getVisibility());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.clock_digital).getVisibility());
        // "h:mm" as images, one per character, and the AM/PM image in 12-hour mode
        String time = new SimpleDateFormat("h:mm").format(new Date());
        assertEquals(time.length(), ((ViewGroup) restored.findViewById(R.id.clock_digital_time)).getChildCount());
        ImageView amPm = (ImageView) restored.findViewById(R.id.switch_am_pm);
        assertEquals(View.VISIBLE, amPm.getVisibility());
        assertNotNull(amPm.getDrawable());

        // detached and attached again, it keeps ticking: each tick draws the digits anew
        View digital = restored.findViewById(R.id.clock_digital);
        ViewGroup parent = (ViewGroup) digital.getParent();
        parent.removeView(digital);
        parent.addView(digital);
        ViewGroup digits = (ViewGroup) digital.findViewById(R.id.clock_digital_time);
        View shown = digits.getChildAt(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotSame(shown, digits.getChildAt(0));
    }

    @Test
    public void nearestAlarmWithin24HoursShowsAsDigits() {
        long soon = System.currentTimeMillis() + 3 * 3600 * 1000L;
        addAlarm("0", soon - 3600 * 1000L);
        addAlarm("1", soon + 3600 * 1000L);
        addAlarm("1", soon);
        View alarm = fragmentView(start(), R.id.fragment_alarm);

        assertEquals("", ((Button) alarm.findViewById(R.id.btn_alarm)).getText().toString());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.layout_alarm_time).getVisibility());
        String minutes = new SimpleDateFormat("mm").format(new Date(soon));
        int lastDigit = R.drawable.alarm_num_0_brown + (minutes.charAt(1) - '0');
        assertEquals(lastDigit, shadowOf(((ImageView) alarm.findViewById(R.id.img_alarm_fourth)).getDrawable()).getCreatedFromResId());
        boolean pm = new SimpleDateFormat("a").format(new Date(soon)).equals("PM");
        assertEquals(pm ? View.VISIBLE : View.GONE, alarm.findViewById(R.id.img_alarm_pm).getVisibility());
    }

    @Test
    public void noAlarmShowsTheLabelAndTheButtonOpensTheAlarmApp() {
        HomeActivity home = start();
        Button button = (Button) fragmentView(home, R.id.fragment_alarm).findViewById(R.id.btn_alarm);
        assertEquals(app.getString(R.string.btn_alarm), button.getText().toString());
        shadowOf(app).clearNextStartedActivities();
        button.performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryShowsWhilePluggedAndHidesWhenNot() {
        HomeActivity home = start();
        View battery = fragmentView(home, R.id.fragment_battery);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(2, ((ViewGroup) battery.findViewById(R.id.battery_level_in_percent)).getChildCount());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, battery.getVisibility());
    }

    @Test
    public void standbyStartsTheScreensaverAfterTheWaitAndATouchRestartsIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_wallpaper_wait_time", "1").commit();
        HomeActivity home = start();
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(WallpaperActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeAppBroadcastFinishesIt() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        app.sendBroadcast(new Intent(DockingAudioApplication.INTENT_CLOSE_APP));
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    private void addAlarm(String active, long alertTime) {
        ContentValues row = new ContentValues();
        row.put("active", active);
        row.put("alerttime", alertTime);
        app.getContentResolver().insert(AlarmFragment.ALARM_URI, row);
    }
}
