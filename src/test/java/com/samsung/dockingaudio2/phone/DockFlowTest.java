package com.samsung.dockingaudio2.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.dockingaudio2.phone.activities.HomeActivity;
import com.samsung.dockingaudio2.phone.activities.PickUpDeviceDialog;
import com.samsung.dockingaudio2.phone.autolaunch.DockEventReceiver;
import com.samsung.dockingaudio2.phone.autolaunch.LaunchAppService;
import com.samsung.dockingaudio2.phone.autolaunch.SensorListener;
import com.samsung.dockingaudio2.phone.bt.BTConnectManager;
import com.samsung.dockingaudio2.phone.bt.BluetoothA2dpConnectHelper;
import com.samsung.dockingaudio2.phone.notification.NotificationHelper;
import com.samsung.dockingaudio2.phone.stubs.DockSpeaker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DockSpeaker.Adapter.class, DockSpeaker.Device.class, DockSpeaker.A2dp.class})
public class DockFlowTest {
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private BluetoothDevice[] devs;

    @Before
    public void setUp() {
        // The app's statics outlive a test in Robolectric's shared sandbox.
        ReflectionHelpers.setStaticField(BTConnectManager.class, "sBTConnectManager", null);
        ReflectionHelpers.setStaticField(BluetoothA2dpConnectHelper.class, "mBluetoothA2DP", null);
        ReflectionHelpers.setStaticField(DockEventReceiver.class, "isWaitingForBond", false);
        ReflectionHelpers.setStaticField(LaunchAppService.class, "isConnectionInProgress", false);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        devs = DockSpeaker.install("[Samsung] Soundbar", "Kitchen speaker", "[samsung] W_Audio dock");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    private List<String> sent() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /** Runs the service the app last started, as Android would. */
    private LaunchAppService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LaunchAppService.class.getName(), intent.getComponent().getClassName());
        LaunchAppService service = Robolectric.buildService(LaunchAppService.class, intent).create()
                .startCommand(0, 1).get();
        idle(0);
        return service;
    }

    private PickUpDeviceDialog runPicker() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PickUpDeviceDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PickUpDeviceDialog.class, intent).setup().get();
    }

    private BluetoothA2dp a2dp() {
        final BluetoothA2dp[] a2dp = new BluetoothA2dp[1];
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(app, new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                a2dp[0] = (BluetoothA2dp) proxy;
            }

            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
        return a2dp[0];
    }

    private List<BluetoothDevice> sinks() {
        return a2dp().getConnectedDevices();
    }

    private int max() {
        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void plugInScansPicksPairsAndConnects() {
        prefs.edit().putBoolean("pref_auto_launch", true).putString(devs[2].getAddress(), "Bedroom").commit();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        LaunchAppService service = runStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        runPicker();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_pickup_device_list);
        assertEquals(2, list.getCount());
        Map<?, ?> first = (Map<?, ?>) list.getItemAtPosition(0);
        assertEquals("[samsung] W_Audio dock", first.get("name"));
        assertEquals("Bedroom", first.get("alias"));
        assertEquals("[Samsung] Soundbar", ((Map<?, ?>) list.getItemAtPosition(1)).get("name"));

        list.performItemClick(null, 0, 0);
        idle(1000);
        assertEquals(BluetoothDevice.BOND_BONDED, devs[2].getBondState());
        assertEquals(List.of(devs[2]), sinks());
        assertEquals(devs[2].getAddress(), prefs.getString("last-used-bt-address", null));
        assertEquals(5, prefs.getInt("key-vol-gen", -1));
        assertEquals(max(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_SUCCESSFUL));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Connected to Bedroom", ((TextView) homeActivity.findViewById(R.id.text_status)).getText().toString());
        assertEquals(1, notifications().size());
    }

    @Test
    public void plugInFollowsAutoLaunchAndReconnectsTheLastDevice() {
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        BluetoothAdapter.getDefaultAdapter().enable();
        devs[0].createBond();
        prefs.edit().putBoolean("pref_auto_launch", true).putString("last-used-bt-address", devs[0].getAddress()).commit();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(devs[0]), sinks());
        assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_SUCCESSFUL));
        assertFalse(sent().contains(BluetoothDevice.ACTION_FOUND));
        assertNull(shadowOf(app).getNextStartedService());

        // A last device neither bonded nor in range: the scan misses it, the service takes over.
        prefs.edit().putString("last-used-bt-address", "00:16:DB:00:00:99").commit();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_FAILED));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceEndsOnNoDockCancelUnplugAndTimeout() {
        for (String ending : new String[] {"no dock", "cancel", "unplug", "timeout"}) {
            DockSpeaker.install(ending.equals("no dock") ? "Kitchen speaker" : "[Samsung] Soundbar");
            shadowOf(app).clearBroadcastIntents();
            app.startService(new Intent(app, LaunchAppService.class));
            LaunchAppService service = runStartedService();
            if (ending.equals("no dock")) {
                assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_FAILED));
                assertNull(shadowOf(app).getNextStartedActivity());
            } else {
                PickUpDeviceDialog picker = runPicker();
                if (ending.equals("cancel")) {
                    ShadowDialog.getLatestDialog().cancel();
                } else if (ending.equals("unplug")) {
                    send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
                }
                idle(ending.equals("timeout") ? LaunchAppService.WAIT_PICKUP_DEVICE_TIMEOUT : 0);
                assertTrue(picker.isFinishing());
                assertTrue(sent().contains(LaunchAppService.NON_SELECTED_DEVICE));
                // The picker's own timeout is gone: it cancels no later run.
                shadowOf(app).clearBroadcastIntents();
                idle(LaunchAppService.WAIT_PICKUP_DEVICE_TIMEOUT);
                assertFalse(ending, sent().contains(PickUpDeviceDialog.PICKUP_DIALOG_CANCELED));
            }
            assertTrue(ending, shadowOf(service).isStoppedBySelf());
            service.onDestroy();
        }
    }

    @Test
    public void unplugTearsAudioDownUnlessMusicOn() {
        BluetoothAdapter.getDefaultAdapter().enable();
        devs[0].createBond();
        a2dp().connect(devs[0]);
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, devs[0]));
        assertEquals(devs[0].getAddress(), prefs.getString("last-used-bt-address", null));
        devs[2].createBond();
        a2dp().connect(devs[2]);
        assertEquals(max(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        NotificationHelper.sendNotification(app, "dock");

        prefs.edit().putBoolean("pref_music_on", true).commit();
        shadowOf(app).clearBroadcastIntents();
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(2, sinks().size());
        assertFalse(sent().contains(DockingAudioApplication.INTENT_CLOSE_APP));

        prefs.edit().putBoolean("pref_music_on", false).commit();
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(sinks().isEmpty());
        assertTrue(sent().containsAll(List.of(AudioManager.ACTION_AUDIO_BECOMING_NOISY, DockingAudioApplication.INTENT_CLOSE_APP)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, notifications().size());
    }

    @Test
    public void sinkEventsSetAndRestoreVolume() {
        // ACL link before the sink: the volume is set on the next bond change, 1.5 s later.
        BluetoothAdapter.getDefaultAdapter().enable();
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, devs[0]));
        devs[0].createBond();
        a2dp().connect(devs[0]);
        idle(0);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idle(1500);
        assertEquals(max(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Volume changed while docked: kept on disconnect; the notification goes anyway.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        NotificationHelper.sendNotification(app, "dock");
        a2dp().disconnect(devs[0]);
        idle(0);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, notifications().size());
    }

    @Test
    public void binderConnectConnectsTheDock() throws Exception {
        Intent intent = new Intent(app, LaunchAppService.class);
        LaunchAppService service = Robolectric.buildService(LaunchAppService.class, intent).create().get();
        IConnectionProvider provider = IConnectionProvider.Stub.asInterface(service.onBind(intent));
        provider.connect(devs[0].getAddress());
        idle(1000);
        assertEquals(List.of(devs[0]), sinks());
        assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_SUCCESSFUL));
        assertEquals(max(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Another dock while two sinks are connected: the old ones go, the picked one comes, once.
        shadowOf(app).clearBroadcastIntents();
        devs[1].createBond();
        a2dp().connect(devs[1]);
        provider.connect(devs[2].getAddress());
        idle(1000);
        assertEquals(List.of(devs[2]), sinks());
        assertEquals(1, Collections.frequency(sent(), LaunchAppService.ACTION_CONNECTION_SUCCESSFUL));

        provider.connect("00:16:DB:00:00:99");
        idle(0);
        assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_FAILED));
    }

    @Test
    public void refusedBondEndsTheConnectAsFailed() throws Exception {
        ((DockSpeaker.Device) Shadow.extract(devs[2])).refusesBond = true;
        Intent intent = new Intent(app, LaunchAppService.class);
        LaunchAppService service = Robolectric.buildService(LaunchAppService.class, intent).create().get();
        IConnectionProvider.Stub.asInterface(service.onBind(intent)).connect(devs[2].getAddress());
        idle(1000);
        assertTrue(sent().contains(LaunchAppService.ACTION_CONNECTION_FAILED));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stoppedShortScanLeavesNoTimerForTheNextScan() {
        ((DockSpeaker.Adapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).discoveryMillis = 12000;
        final List<String> heard = new ArrayList<String>();
        BTConnectManager manager = BTConnectManager.getInstance(app);
        manager.startScan(BTConnectManager.SHORT_SCAN_TIME, null);
        idle(2000);
        manager.stopScan();
        idle(0);
        manager.startScan(BTConnectManager.SCAN_TIME, new BTConnectManager.DeviceFoundListener() {
            public void onFinishedDiscovery() {
                heard.add("finished");
            }

            public void onFoundDevice(BluetoothDevice device) {
            }
        });
        idle(9000);
        assertEquals(List.of(), heard);
        idle(3000);
        assertEquals(List.of("finished"), heard);
    }

    @Test
    public void btManagerUnpairsAndTurnsOffOnlyWhatItTurnedOn() {
        final List<String> heard = new ArrayList<String>();
        BTConnectManager.DevicePairingListener listener = new BTConnectManager.DevicePairingListener() {
            public void onPairedDevice(BluetoothDevice device) {
            }

            public void onUnPairedDevice(BluetoothDevice device) {
                heard.add("unpaired " + device.getName());
            }

            public void onBondingDevice(BluetoothDevice device) {
            }

            public void onFailedPairing(BluetoothDevice device) {
                heard.add("failed " + device.getName());
            }
        };
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BTConnectManager manager = BTConnectManager.getInstance(app);
        manager.startScan(BTConnectManager.SCAN_TIME, null);
        idle(0);
        assertTrue(adapter.isEnabled());
        assertEquals(List.of(devs[0], devs[2]), manager.getDevices());
        manager.setBTDisable();
        assertFalse(adapter.isEnabled());

        adapter.enable();
        manager.startScan(BTConnectManager.SCAN_TIME, null);
        idle(BTConnectManager.SCAN_TIME * 1000);
        manager.setBTDisable();
        assertTrue(adapter.isEnabled());

        devs[0].createBond();
        idle(0);
        manager.startUnPairing(app, devs[0], listener);
        idle(0);
        assertEquals(BluetoothDevice.BOND_NONE, devs[0].getBondState());
        assertEquals(BTConnectManager.Status.STATUS_UNPAIRED, manager.getConnectionStatus());
        // Bonding but not yet among the bonded devices: nothing to remove.
        shadowOf(devs[2]).setBondState(BluetoothDevice.BOND_BONDING);
        manager.startUnPairing(app, devs[2], listener);
        assertEquals(List.of("unpaired [Samsung] Soundbar", "failed [samsung] W_Audio dock"), heard);
    }

    @Test
    public void sensorListenerSumsTruncatedReadings() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SensorListener listener = new SensorListener();
        sensors.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 9.7f, -1.6f}).build());
        }
        assertEquals(18, listener.X);
        assertEquals(-2, listener.Y);
        assertEquals(2, listener.Count);
    }
}
