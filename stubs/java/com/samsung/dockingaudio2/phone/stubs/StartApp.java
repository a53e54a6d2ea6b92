// Stand-in for the phone's launcher: starts the app from its launcher intent under Robolectric, with
// the other stand-ins in place (the clock app's alarms, the gallery, two music players, the dock
// speaker, the weather service), prints the views a person sees and writes a screenshot.
// Run: mvn -q test-compile exec:exec@start
package com.samsung.dockingaudio2.phone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.activities.LocationActivity;
import com.samsung.dockingaudio2.phone.autolaunch.LaunchAppService;
import com.samsung.dockingaudio2.phone.fragments.AlarmFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp", shadows = {DockSpeaker.Adapter.class, DockSpeaker.Device.class, DockSpeaker.A2dp.class})
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(AlarmProvider.class, AlarmProvider.AUTHORITY);
        Robolectric.setupContentProvider(GalleryImageProvider.class, GalleryImageProvider.AUTHORITY);
        ContentValues alarm = new ContentValues();
        alarm.put("active", "1");
        alarm.put("alerttime", System.currentTimeMillis() + 2 * 3600 * 1000L);
        app.getContentResolver().insert(AlarmFragment.ALARM_URI, alarm);
        installPlayer("org.example.player", "Example Player");
        installPlayer("org.example.radio", "Example Radio");
        DockSpeaker.install("[Samsung] W_Audio dock", "Kitchen speaker");
        WeatherServer.start();
        // as if London had been picked in the weather location screen before
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocationActivity.PREF_CITY_ID, "LON").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Android runs the service the home screen starts: it looks for the dock
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(LaunchAppService.class, service).create().startCommand(0, 1);
        }
        // the weather arrives from a background task
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        View root = home.getWindow().getDecorView();
        System.out.println("Started " + home.getClass().getName() + "; visible views:");
        print(root, "  ");
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/home-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private void installPlayer(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(component);
        pm.getInternalMutablePackageInfo(packageName).applicationInfo.nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(component, new IntentFilter("android.intent.action.MUSIC_PLAYER"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() >= 0x01000000 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
