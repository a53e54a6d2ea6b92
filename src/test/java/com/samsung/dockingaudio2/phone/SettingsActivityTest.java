/*
 * Drives the settings screen and the screensaver through Robolectric, one test per group of
 * preference rows: brightness, the dock alias, licence and clear data, the standby and theme
 * lists, the on/off boxes, music on, and gallery images. setUp sends AsyncTask work to a paused
 * executor, so a test decides when image saving runs by calling runAll. The idle helper advances
 * the main looper's clock, which fires delayed posts such as the idle timeout. Rows are found by
 * scanning the list adapter for a preference key and clicked with performItemClick, and the dialog
 * a row opens is read back as the latest dialog. tearDown stops the executor and clears a static
 * Bluetooth field so state does not pass between tests.
 */
package com.samsung.dockingaudio2.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.activities.SettingsActivity;
import com.samsung.dockingaudio2.phone.activities.WallpaperActivity;
import com.samsung.dockingaudio2.phone.bt.BluetoothA2dpConnectHelper;
import com.samsung.dockingaudio2.phone.stubs.GalleryImageProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SettingsActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds every AsyncTask's background work until a test calls runAll; shutdownNow in tearDown
     * drops what is left.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private SharedPreferences pref;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Makes BitmapFactory return null for data that is not an image, instead of a placeholder
        // bitmap, so the text and empty files really fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // Registers the gallery provider under its authority, so the URIs that uriFor builds
        // resolve when they are handed back as a pick.
        Robolectric.setupContentProvider(GalleryImageProvider.class, GalleryImageProvider.AUTHORITY);
        // Extension-to-type mappings for the picked files; the txt mapping is what yields
        // text/plain for the unsupported-type case.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    @After
    public void tearDown() {
        background.shutdownNow();
        // A static field outlives the activity, so a profile proxy stored by one test would
        // otherwise still be there in the next.
        ReflectionHelpers.setStaticField(BluetoothA2dpConnectHelper.class, "mBluetoothA2DP", null);
    }

    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void idle(long ms) {
        // idleFor moves the fake clock forward and runs every main-looper task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int position(String key) {
        ListAdapter rows = activity.getListView().getAdapter();
        // There is no end check, so the key must be listed; a key that is not listed walks past
        // the last row and fails there instead of returning a position.
        for (int i = 0; ; i++) {
            Object item = rows.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
    }

    /** Clicks the row of this key in the settings list. */
    private Dialog click(String key) {
        // The position is passed as both position and id; the short idle lets the dialog the row
        // posts get shown.
        activity.getListView().performItemClick(null, position(key), position(key));
        idle(10);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the checkbox of this key's row, which takes the taps in the Greedy rows. */
    private void tapCheckBox(String key) {
        ListView list = activity.getListView();
        // Clicks the checkbox view of a freshly built row directly, a different path from clicking
        // the row itself.
        list.getAdapter().getView(position(key), null, list).findViewById(android.R.id.checkbox).performClick();
    }

    private File image() throws Exception {
        File file = tmp.newFile("photo.png");
        // Writes a real 64 by 48 PNG; the width 64 is checked again on the screensaver.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Opens the gallery from this row and hands back the file as the pick. */
    private void pick(String key, File file) {
        click(key);
        // The row starts a chooser, and the gallery request is the intent wrapped in its
        // EXTRA_INTENT. The result is then fed back as RESULT_OK with the file's provider URI.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent target = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(GalleryImageProvider.uriFor(file)));
    }

    private static File saved(String name) {
        // Path under which WallpaperHelper stores a scaled image of this name.
        return new File(WallpaperHelper.getFullSavedPath(name));
    }

    @Test
    public void everyRowIsThereAndTheScreenClosesAfter20sIdle() {
        start();
        for (String key : new String[] {"set_wallpaper", "backgroud_image", "brightness", "pref_location",
                "pref_audio_name", "pref_licence", "pref_clear_data", "pref_temp_scale", "pref_wallpaper_wait_time",
                "pref_theme", "pref_music_on", "pref_auto_launch"}) {
            assertNotNull(key, activity.findPreference(key));
        }
        assertEquals("1.0", activity.findPreference("pref_version").getSummary());
        // Timer trace: 15 s idle, then a touch, then 15 s more is 30 s since start but only 15 s
        // since the touch, so the screen stays open. After 5 s more, 20 s have passed since the
        // touch and it finishes.
        idle(15000);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(15000);
        assertFalse(activity.isFinishing());
        idle(5000);
        assertTrue(activity.isFinishing());

        // Not while another screen, such as the gallery, is in front.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // While paused and stopped, 25 s of idle does not close the screen. After resume, 20 s
        // does, so the count starts again from resume.
        settings.pause().stop();
        idle(25000);
        assertFalse(settings.get().isFinishing());
        settings.start().resume();
        idle(20000);
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void brightnessOkStoresAndAppliesCancelRestores() {
        start();
        Dialog dialog = click("brightness");
        SeekBar bar = dialog.findViewById(R.id.brightness_value);
        // With no saved brightness, the bar opens at 50.
        assertEquals(50, bar.getProgress());
        bar.setProgress(37);
        dialog.findViewById(R.id.positive_button).performClick();
        idle(10);
        // Progress 37 becomes 0.37, that is progress divided by 100, both in the stored preference
        // and in the window's brightness.
        assertEquals(0.37f, pref.getFloat("brightness_value", 0), 1e-6);
        assertEquals(0.37f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertFalse(dialog.isShowing());

        // The same dialog and bar objects are reused, so the test expects the row to show that
        // dialog again rather than a new one.
        click("brightness");
        bar.setProgress(90);
        dialog.findViewById(R.id.negative_button).performClick();
        // Cancel puts the bar back at the saved 37 and the preview brightness back at 0.37, and
        // leaves the stored value alone.
        assertEquals(37, bar.getProgress());
        assertEquals(0.37f, dialog.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(0.37f, pref.getFloat("brightness_value", 0), 1e-6);
    }

    @Test
    public void aliasIsSavedUnderTheConnectedDockAndWithoutOneTheToastShows() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dock = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A shadow A2DP proxy with one connected device, registered on the adapter, gives the
        // screen a dock whose address it can read.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(dock, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        start();

        AlertDialog dialog = (AlertDialog) click("pref_audio_name");
        ((EditText) dialog.findViewById(R.id.text_name)).setText("Kitchen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The alias is stored with the device address itself as the preference key.
        assertEquals("Kitchen", pref.getString("00:11:22:33:44:55", null));

        // With no device connected, reopening the row and pressing the negative button is expected
        // to show the not-connected toast.
        shadowOf(a2dp).removeDevice(dock);
        click("pref_audio_name");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals("Device isn't connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceShowsTheNoticesAndClearDataEmptiesPreferencesAndRelaunches() {
        // Stored first, so that clear data has values to remove.
        pref.edit().putString("pref_theme", "2").putFloat("brightness_value", 0.3f).commit();
        start();
        ViewGroup body = click("pref_licence").findViewById(R.id.body);
        // The notices text is the first child of the first child of the dialog body.
        TextView notices = (TextView) ((ViewGroup) body.getChildAt(0)).getChildAt(0);
        assertTrue(notices.getText().toString().contains("Apache License"));
        Dialog clear = click("pref_clear_data");
        clear.findViewById(R.id.positive_button).performClick();
        assertTrue(pref.getAll().isEmpty());
        // After clearing, the screen starts SettingsActivity again and finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void standbyAndThemeListsCheckTheSavedValueAndSaveThePick() {
        // The saved "5" shows its check on row 1, so "5" is the second entry; picking row 3 saves
        // "30".
        pref.edit().putString("pref_wallpaper_wait_time", "5").commit();
        start();
        ListView standby = click("pref_wallpaper_wait_time").findViewById(R.id.dlg_standby_listview);
        // Lets the dialog's list lay out its children so getChildAt returns rows.
        idle(100);
        assertEquals(View.VISIBLE, standby.getChildAt(1).findViewById(R.id.image_standby).getVisibility());
        assertEquals(View.INVISIBLE, standby.getChildAt(0).findViewById(R.id.image_standby).getVisibility());
        // a recycled row shows the check of the row it is bound to now
        ListAdapter rows = standby.getAdapter();
        // One view bound to row 1, then rebound to row 0 and back, must hide and show the check
        // each time.
        View row = rows.getView(1, null, standby);
        assertEquals(View.INVISIBLE, rows.getView(0, row, standby).findViewById(R.id.image_standby).getVisibility());
        assertEquals(View.VISIBLE, rows.getView(1, row, standby).findViewById(R.id.image_standby).getVisibility());
        standby.performItemClick(standby.getChildAt(3), 3, 3);
        idle(10);
        assertEquals("30", pref.getString("pref_wallpaper_wait_time", null));
        // A standby pick keeps the screen open, while a theme pick below finishes it with
        // RESULT_OK and a true "Theme" extra.
        assertFalse(activity.isFinishing());

        Dialog themeDialog = click("pref_theme");
        assertEquals(activity.getString(R.string.title_theme), ((TextView) themeDialog.findViewById(R.id.title1)).getText().toString());
        ListView theme = themeDialog.findViewById(R.id.dlg_standby_listview);
        // Row 1 of the theme list saves "2".
        theme.performItemClick(null, 1, 1);
        idle(10);
        assertEquals("2", pref.getString("pref_theme", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("Theme", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onOffRowsStoreTheBoxOnRowClickAndCheckboxTap() {
        start();
        // a row recycled for another box leaves the box it showed before as it was
        ListView list = activity.getListView();
        // A view built for pref_temp_scale and then rebound to pref_music_on must leave
        // pref_temp_scale stored as true.
        View row = list.getAdapter().getView(position("pref_temp_scale"), null, list);
        list.getAdapter().getView(position("pref_music_on"), row, list);
        assertTrue(pref.getBoolean("pref_temp_scale", false));
        for (String key : new String[] {"pref_auto_launch", "pref_temp_scale"}) {
            CheckBoxPreference box = (CheckBoxPreference) activity.findPreference(key);
            // Clicking the row flips both the box and the stored value; tapping the box then flips
            // the stored value back to where it started.
            boolean before = box.isChecked();
            click(key);
            assertEquals(key, !before, box.isChecked());
            assertEquals(key, !before, pref.getBoolean(key, before));
            tapCheckBox(key);
            assertEquals(key, before, pref.getBoolean(key, !before));
        }
    }

    @Test
    public void musicOnCancelUnchecks() {
        start();
        Dialog dialog = click("pref_music_on");
        // Opening the music-on row already stores true; cancelling its dialog stores false and
        // unchecks the box.
        assertTrue(pref.getBoolean("pref_music_on", false));
        dialog.cancel();
        idle(10);
        assertFalse(pref.getBoolean("pref_music_on", true));
        assertFalse(((CheckBoxPreference) activity.findPreference("pref_music_on")).isChecked());
    }

    @Test
    public void pickedImagesAreScaledAndSavedAndTheScreensaverShowsTheWallpaper() throws Exception {
        start();
        File photo = image();
        pick("set_wallpaper", photo);
        // A progress dialog is showing while the saving work waits in the paused executor.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // runAll does the scaling and saving; the idle then runs the result on the main thread.
        background.runAll();
        idle(10);
        assertTrue(saved(WallpaperHelper.SCALED_WALLPAPER).isFile());
        // The picked file's own path is kept under wallpaper_path_old.
        assertEquals(photo.getPath(), pref.getString("wallpaper_path_old", null));
        pick("backgroud_image", photo);
        background.runAll();
        idle(10);
        assertTrue(saved(WallpaperHelper.SCALED_BACKGROUND).isFile());
        assertEquals(photo.getPath(), pref.getString("background_path_old", null));

        pref.edit().putFloat("brightness_value", 0.3f).commit();
        WallpaperActivity saver = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        ImageView view = saver.findViewById(R.id.wallpaper_background);
        // The screensaver's background bitmap is 64 wide, the same as the 64 by 48 source, and it
        // takes the stored brightness.
        assertEquals(64, ((BitmapDrawable) view.getBackground()).getBitmap().getWidth());
        assertEquals(0.3f, saver.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void cancelledWrongTypeTooLargeAndMissingPicksSaveNothing() throws Exception {
        start();
        pick("set_wallpaper", image());
        // Cancelling the progress dialog before the work runs leaves no saved file and no stored
        // path.
        ShadowDialog.getLatestDialog().cancel();
        background.runAll();
        idle(10);
        assertFalse(saved(WallpaperHelper.SCALED_WALLPAPER).exists());
        assertNull(pref.getString("wallpaper_path_old", null));

        // The txt mapping makes this pick text/plain, which is refused with a toast before any
        // background work.
        pick("set_wallpaper", tmp.newFile("notes.txt"));
        assertEquals(activity.getString(R.string.msg_unsupportable_file_type), ShadowToast.getTextOfLatestToast());
        File big = tmp.newFile("big.png");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // The 8,000,000-byte file has a png name, so it passes the type check and is refused
            // for its size.
            raf.setLength(8000000);
        }
        pick("set_wallpaper", big);
        assertEquals(activity.getString(R.string.msg_file_too_large), ShadowToast.getTextOfLatestToast());
        // the gallery finds no row for a file gone from storage
        pick("set_wallpaper", new File(tmp.getRoot(), "gone.png"));
        background.runAll();
        idle(10);
        assertFalse(saved(WallpaperHelper.SCALED_WALLPAPER).exists());
    }

    @Test
    public void screensaverWithoutWallpaperShowsTheSkyAndATouchClosesIt() {
        WallpaperActivity saver = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        ImageView view = saver.findViewById(R.id.wallpaper_background);
        // With no saved wallpaper, the background is the bitmap decoded from img_saver_sky.
        assertEquals(R.drawable.img_saver_sky, shadowOf(((BitmapDrawable) view.getBackground()).getBitmap()).getCreatedFromResId());
        saver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(saver.isFinishing());
    }
}
