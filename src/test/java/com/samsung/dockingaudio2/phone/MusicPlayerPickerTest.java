/*
 * Installs three activities into Robolectric's package manager and checks that both the home
 * screen's music-app button and a directly built MusicAppDialogFragment show a list of players and
 * start the one picked. The viewer answers audio views and the player answers the MUSIC_PLAYER
 * action. An activity in the com.android.bluetooth package also answers audio views, but the first
 * test expects it to be left out of the list. Each test opens the dialog, reads row names through
 * the list's adapter, clicks a row and reads the intent the application was asked to start.
 */
package com.samsung.dockingaudio2.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.activities.HomeActivity;
import com.samsung.dockingaudio2.phone.fragments.MusicAppDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPickerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Main");
    private final ComponentName player = new ComponentName("org.example.player", "org.example.player.Main");
    /**
     * Its filter matches the same audio view query as the viewer, so it is left out of the list
     * only by its package, not by what it can open.
     */
    private final ComponentName hidden = new ComponentName("com.android.bluetooth", "com.android.bluetooth.Share");

    @Before
    public void installApps() throws Exception {
        install(viewer, "Viewer", new IntentFilter(Intent.ACTION_VIEW));
        install(player, "Player", new IntentFilter("android.intent.action.MUSIC_PLAYER"));
        install(hidden, "Bluetooth", new IntentFilter(Intent.ACTION_VIEW));
    }

    /**
     * Registers the component, gives its application a label that list rows show, and adds the
     * given filter plus a MAIN/LAUNCHER filter.
     */
    private void install(ComponentName component, String label, IntentFilter filter) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(component);
        // Runs after addActivityIfNotPresent so the package entry exists; nonLocalizedLabel is the
        // text the picker reads back as the app name.
        pm.getInternalMutablePackageInfo(component.getPackageName()).applicationInfo.nonLocalizedLabel = label;
        if (filter.hasAction(Intent.ACTION_VIEW)) {
            filter.addDataType("audio/*");
        }
        pm.addIntentFilterForActivity(component, filter);
        // Every component also gets a launcher filter, which fits the launcher category that the
        // first test expects on the started intent.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
    }

    private ListView shownList() {
        // The dialog is shown by work posted to the main looper, so idling first makes
        // getLatestDialog return the picker and not an older dialog.
        ShadowLooper.idleMainLooper();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.players_list_view);
    }

    private String rowName(ListView list, int position) {
        // Builds a fresh row (convertView null) rather than reading laid-out children, so it works
        // before the ListView has measured anything.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.player_name)).getText().toString();
    }

    @Test
    public void buttonListsInstalledPlayersAndLaunchesThePick() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_launchMusicApp).performClick();
        ListView list = shownList();

        // the audio viewer and the music player, not the hidden package
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the row order; if row 0 reads "Viewer", pick is 1 and row 1 - 1 =
        // 0 must be "Viewer".
        int pick = rowName(list, 0).equals("Player") ? 0 : 1;
        assertEquals("Viewer", rowName(list, 1 - pick));

        // Drops any starts queued while the home screen set up, so the next started activity is
        // the one the click caused.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, pick, pick);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(player, launched.getComponent());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialogFragmentLaunchesThePickToo() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Rows are maps with keys APP_NAME, PACKAGE and NAME, handed to the fragment without any
        // package-manager query.
        ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("APP_NAME", "Player");
        row.put("PACKAGE", player.getPackageName());
        row.put("NAME", player.getClassName());
        players.add(row);
        new MusicAppDialogFragment(players).show(home.getSupportFragmentManager(), "players");
        ListView list = shownList();

        assertEquals("Player", rowName(list, 0));
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, 0, 0);
        assertEquals(player, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
