/*
 * Drives HeartRatePlugin as Unity would, under Robolectric's shadows of Android and its Bluetooth
 * stack, and checks the messages it sends back. startAsUnity runs before every test, so each test
 * gets a new plug-in bound to a new activity, and sent() reads back, in order, each message the
 * UnityPlayer stub logged. Sensors are faked in two ways. inRange preloads an advertisement and a
 * GATT service that show up on the next scan and connection. advertise and the GATT callbacks push
 * events into a scan or link that is already running. The plug-in refuses Connect for a sensor it
 * has not scanned, so tests scan first, and connect() plays the stack by reporting the link as up.
 */
package com.zalnobex.androidheartratepluginmulti;

import static com.zalnobex.androidheartratepluginmulti.UnityHostExample.MAC;
import static com.zalnobex.androidheartratepluginmulti.UnityHostExample.heartRateService;
import static com.zalnobex.androidheartratepluginmulti.UnityHostExample.notifyHeartRate;
import static com.zalnobex.androidheartratepluginmulti.UnityHostExample.uuid16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

/** The plug-in as Unity joins it: an activity as currentActivity, InitPluginAndroid, messages read from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HeartRatePluginTest {

    static final String MAC2 = "AA:BB:CC:DD:EE:02";
    static final String MAC3 = "AA:BB:CC:DD:EE:03";
    /**
     * Raw advertisement in the standard length-prefixed layout: a 16-bit service UUID list holding
     * 0x180D, then the complete local name "Strap", which the scan reports carry as the name
     * field.
     */
    static final byte[] STRAP = {3, 0x03, 0x0D, 0x18, 6, 0x09, 'S', 't', 'r', 'a', 'p'};

    Activity activity;
    HeartRatePlugin plugin;
    BluetoothAdapter adapter;

    /**
     * Runs before every test. A test that calls it again, as readinessChecksFollowTheDevice does,
     * starts a second game under whatever shadow state it changed in between.
     */
    @Before
    public void startAsUnity() throws Exception {
        // Unity starts one plug-in per game; each test is a new game.
        Field instance = PluginBase.class.getDeclaredField("_instance");
        // The static _instance is set to null before the plug-in is fetched, so no plug-in object
        // from an earlier test is left in that field.
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        plugin = UnityHostExample.startAsUnity(activity, false);
    }

    /**
     * Each UnityPlayer.UnitySendMessage call becomes one log line tagged Unity, written as
     * GameObject.Method(message), so this list holds the plug-in's messages in the order they were
     * sent. Tests often take its size before an action and slice the list after it.
     */
    List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /** Puts a sensor in range: its advertisement for the next scan, and its heart rate service once connected. */
    BluetoothDevice inRange(String mac, boolean withControlPoint) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // addScanResult only feeds scans started after it, which is why inRange is called before
        // Scan. The RSSI is fixed at -60, the value the reports expect.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(STRAP), -60, 0));
        // The interceptor runs on each GATT connection to this device, so every reconnect finds a
        // new heart rate service to discover. Setting another interceptor later replaces this one,
        // as connectsWithoutABodySensorLocationOrWhenItsReadFails does.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(heartRateService(withControlPoint)));
        return device;
    }

    BluetoothGatt connect(BluetoothDevice device) {
        plugin.Connect(device.getAddress());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Taking the last entry matters on a reconnect, where the list still holds the earlier
        // GATT objects for the same device.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Plays the stack reporting the link as up. The plug-in's setup follows from this
        // callback, and connectOnlyToAScannedSensorAndSetsUpIt shows its messages.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    BluetoothGatt connectedSensor(boolean withControlPoint) {
        BluetoothDevice device = inRange(MAC, withControlPoint);
        // As in every scanning test here, IsBluetoothAvailable is called before Scan.
        plugin.IsBluetoothAvailable();
        // The scan delivers the preloaded advertisement. Without it the plug-in answers Connect
        // with DEVICE_NOT_AVAILABLE, as connectOnlyToAScannedSensorAndSetsUpIt checks.
        plugin.Scan();
        return connect(device);
    }

    void setLocationMode(int mode) {
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
        // Idling the main looper delivers the work the change posted, such as the location mode
        // broadcast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A task handed in while UnityPlayer.currentActivity is null never runs, not even after the
     * looper idles. The task handed in while an activity was set does run.
     */
    @Test
    public void uiTasksRunOnlyWithAnActivity() {
        List<String> ran = new ArrayList<>();
        plugin.runSafelyOnUiThread(() -> ran.add("with"));
        UnityPlayer.currentActivity = null;
        plugin.runSafelyOnUiThread(() -> ran.add("without"), "test");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("with"), ran);
    }

    @Test
    public void reportsBluetoothAndLocationStates() {
        // Each broadcast is idled through on its own so the reports keep their order. OFF gives 4,
        // TURNING_OFF and TURNING_ON both give 1, and ON gives 5. The two location changes then
        // give 7 for high accuracy and 6 for off.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF,
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON}) {
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Android broadcasts MODE_CHANGED_ACTION as the location mode changes.
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);

        List<String> expected = new ArrayList<>();
        for (String state : new String[] {"4", "1", "5", "1", "7", "6"}) {
            expected.add("HeartRatePlugin.ReportActualBleState(" + state + ")");
        }
        assertEquals(expected, sent());
    }

    @Test
    public void readinessChecksFollowTheDevice() throws Exception {
        // IsBleFeatured follows the package manager's feature flag at each call, so flipping the
        // flag between calls changes the answer.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(plugin.IsBleFeatured());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(plugin.IsBleFeatured());

        // With the default shadow adapter Bluetooth counts as available. Turned-on follows the
        // adapter's enabled flag.
        assertTrue(plugin.IsBluetoothAvailable());
        shadowOf(adapter).setEnabled(true);
        assertTrue(plugin.IsBluetoothTurnedOn());
        shadowOf(adapter).setEnabled(false);
        assertFalse(plugin.IsBluetoothTurnedOn());

        // Sensors-only mode counts as location turned on.
        setLocationMode(Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        assertTrue(plugin.IsLocationTurnedOn());
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(plugin.IsLocationTurnedOn());

        // Support is switched off and then the game is restarted, so the check runs on a plug-in
        // and activity created afterwards.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startAsUnity();
        assertFalse(plugin.IsBluetoothAvailable());
    }

    /**
     * EnableBluetooth only starts BluetoothDialogActivity, which asks the system with
     * ACTION_REQUEST_ENABLE and finishes on any answer. The loop builds a new dialog from the same
     * intent for each answer. Only the refusal sends a report, the same 4 that the STATE_OFF
     * broadcast gives.
     */
    @Test
    public void enableBluetoothAsksAndReportsOnlyARefusal() {
        plugin.EnableBluetooth();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothDialogActivity.class.getName(), started.getComponent().getClassName());

        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            BluetoothDialogActivity dialog = Robolectric.buildActivity(BluetoothDialogActivity.class, started).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(dialog).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            shadowOf(dialog).receiveResult(request.intent, result, null);
            assertTrue(dialog.isFinishing());
        }
        assertEquals(Arrays.asList("HeartRatePlugin.ReportActualBleState(4)"), sent());
    }

    /**
     * The location dialog opens the location settings screen. The result code is RESULT_CANCELED
     * both times, so the different outcomes come from the mode found on return: off reports 6,
     * high accuracy reports nothing.
     */
    @Test
    public void enableLocationOpensSettingsAndReportsLocationLeftOff() {
        plugin.EnableLocation();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationDialogActivity.class.getName(), started.getComponent().getClassName());

        List<String> reports = new ArrayList<>();
        for (int mode : new int[] {Settings.Secure.LOCATION_MODE_OFF, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY}) {
            LocationDialogActivity dialog = Robolectric.buildActivity(LocationDialogActivity.class, started).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(dialog).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
            setLocationMode(mode);
            // The count is taken after setLocationMode, so any report caused by the mode-change
            // broadcast is left out and only what the dialog's result sends is kept.
            int before = sent().size();
            shadowOf(dialog).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            reports.addAll(sent().subList(before, sent().size()));
            assertTrue(dialog.isFinishing());
        }
        assertEquals(Arrays.asList("HeartRatePlugin.ReportActualBleState(6)"), reports);
    }

    /** An advertisement that reaches the scan running now. */
    void advertise(String mac, byte[] advertisement, int rssi) {
        // Takes the callback of a scan already registered with the shadow scanner and calls it
        // directly, unlike addScanResult, which waits for the next scan. With no scan running,
        // iterator().next() throws NoSuchElementException.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement), rssi, 0));
    }

    /**
     * Reports read mac|name|rssi and come from the first advertisement a sensor sends in a scan.
     * MAC at -70 is dropped as a repeat, and after the second Scan the same MAC is new again at
     * -65. MAC2 advertises no name, so the field is empty. MAC3's name is decoded as UTF-8, and
     * the overlong structure after it adds nothing.
     */
    @Test
    public void scanReportsEachSensorOnceUntilTheNextScan() {
        plugin.IsBluetoothAvailable();
        plugin.Scan();
        advertise(MAC, STRAP, -60);
        advertise(MAC2, new byte[] {3, 0x03, 0x0D, 0x18}, -80);
        // A name in UTF-8, then a structure longer than what is left of the record, which ends the parse.
        advertise(MAC3, new byte[] {3, 0x03, 0x0D, 0x18, 4, 0x09, 'A', (byte) 0xC3, (byte) 0xA9, 9, 0x09, 'C', 'D'}, -50);
        advertise(MAC, STRAP, -70);
        plugin.Scan();
        advertise(MAC, STRAP, -65);
        assertEquals(Arrays.asList("HeartRatePlugin.ReportNewSensor(" + MAC + "|Strap|-60)",
                "HeartRatePlugin.ReportNewSensor(" + MAC2 + "||-80)",
                "HeartRatePlugin.ReportNewSensor(" + MAC3 + "|A\u00e9|-50)",
                "HeartRatePlugin.ReportNewSensor(" + MAC + "|Strap|-65)"), sent());

        plugin.StopScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectOnlyToAScannedSensorAndSetsUpIt() {
        // Connect before any scan is refused and reported as DEVICE_NOT_AVAILABLE.
        plugin.Connect(MAC);
        BluetoothGatt gatt = connectedSensor(true);

        // Expected order after the scan: sensor found, 4 when the link is up, 2a39 with 01, the
        // body sensor location read back as 01, then 5. Without a control point the 2a39 report
        // carries 00 instead.
        assertEquals(Arrays.asList(
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|DEVICE_NOT_AVAILABLE)",
                "HeartRatePlugin.ReportNewSensor(" + MAC + "|Strap|-60)",
                "HeartRatePlugin.ReportConnection(" + MAC + "|4|)",
                "HeartRatePlugin.NotificationCallback(" + MAC + "|2a39;01 )",
                "HeartRatePlugin.NotificationCallback(" + MAC + "|2a38;01 )",
                "HeartRatePlugin.ReportConnection(" + MAC + "|5|)"), sent());
        // The measurement's 2902 descriptor is the last thing written to the sensor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectsWithoutABodySensorLocationOrWhenItsReadFails() {
        // Both devices first get inRange's full service. The interceptors set next replace those,
        // removing 2a38 from one and leaving a null value on the other.
        BluetoothDevice lacking = inRange(MAC, true);
        BluetoothDevice failing = inRange(MAC2, true);
        for (BluetoothDevice device : new BluetoothDevice[] {lacking, failing}) {
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                BluetoothGattService service = heartRateService(true);
                BluetoothGattCharacteristic location = service.getCharacteristic(uuid16("2a38"));
                if (device == lacking) service.getCharacteristics().remove(location);
                else location.setValue((byte[]) null); // the read waits for the failure below
                shadowOf(gatt).addDiscoverableService(service);
            });
        }
        plugin.IsBluetoothAvailable();
        plugin.Scan();
        BluetoothGatt first = connect(lacking);
        BluetoothGatt second = connect(failing);
        // Fires the read failure that the null value held back, as the stack would. The test
        // expects setup to reach 5 for both sensors anyway.
        shadowOf(second).getGattCallback().onCharacteristicRead(second,
                second.getService(uuid16("180d")).getCharacteristic(uuid16("2a38")), BluetoothGatt.GATT_READ_NOT_PERMITTED);

        assertTrue(sent().containsAll(Arrays.asList("HeartRatePlugin.ReportConnection(" + MAC + "|5|)",
                "HeartRatePlugin.ReportConnection(" + MAC2 + "|5|)")));
        // For both sensors, enabling notifications on the measurement's 2902 descriptor is still
        // the last write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(first).getLatestWrittenBytes());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(second).getLatestWrittenBytes());
    }

    /**
     * Each value byte becomes two lower-case hex digits and a space, after the short UUID and a
     * semicolon. So {0x10, 0xAB, 0x05} arrives as "2a37;10 ab 05 ", trailing space included.
     */
    @Test
    public void heartRateNotificationsReachUnityAsHex() {
        BluetoothGatt gatt = connectedSensor(true);
        notifyHeartRate(gatt, new byte[] {0x10, (byte) 0xAB, 0x05});

        List<String> messages = sent();
        assertEquals("HeartRatePlugin.NotificationCallback(" + MAC + "|2a37;10 ab 05 )", messages.get(messages.size() - 1));
    }

    /**
     * The first command is written to the control point while connected, replacing the 2902 enable
     * value as the latest write. After Disconnect the second command writes nothing, so the latest
     * bytes stay {1}.
     */
    @Test
    public void heartRateCommandWritesTheControlPoint() {
        BluetoothGatt gatt = connectedSensor(true);
        plugin.HeartRateCommand(MAC, new byte[] {1});
        plugin.Disconnect(MAC);
        plugin.HeartRateCommand(MAC, new byte[] {2});
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Without a 2a39 characteristic the plug-in reports 00 for it and the command writes nothing,
     * so the last write is still the 2902 enable value.
     */
    @Test
    public void sensorWithoutControlPointTakesNoCommand() {
        BluetoothGatt gatt = connectedSensor(false);
        plugin.HeartRateCommand(MAC, new byte[] {1});

        assertTrue(sent().contains("HeartRatePlugin.NotificationCallback(" + MAC + "|2a39;00 )"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * The first Disconnect reports MANUAL_DISCONNECT and closes the GATT. The repeat finds no link
     * and reports DEVICE_NOT_CONNECTED.
     */
    @Test
    public void disconnectReportsManualThenNotConnected() {
        BluetoothDevice second = inRange(MAC2, true);
        BluetoothGatt gatt = connectedSensor(true);
        plugin.Disconnect(MAC);
        plugin.Disconnect(MAC);
        // The stack's own disconnect callback after a manual disconnect reports nothing more.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        connect(second);
        // DisconnectAll still names MAC, reporting it as not connected, alongside MAC2's manual
        // disconnect. The test accepts these two in either order.
        plugin.DisconnectAll();

        List<String> reports = new ArrayList<>();
        // Only reports whose state field is 6 are kept, four in all.
        for (String message : sent()) if (message.contains("|6|")) reports.add(message);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(4, reports.size());
        assertEquals("HeartRatePlugin.ReportConnection(" + MAC + "|6|MANUAL_DISCONNECT)", reports.get(0));
        assertEquals("HeartRatePlugin.ReportConnection(" + MAC + "|6|DEVICE_NOT_CONNECTED)", reports.get(1));
        assertTrue(reports.subList(2, 4).containsAll(Arrays.asList(
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|DEVICE_NOT_CONNECTED)",
                "HeartRatePlugin.ReportConnection(" + MAC2 + "|6|MANUAL_DISCONNECT)")));
    }

    /**
     * A Scan started while two sensors are connected leaves both links open for later. MAC is then
     * closed by Disconnect, and MAC2 by the stack dropping it with status 133, which is reported
     * as GATT_ERROR.
     */
    @Test
    public void scanKeepsOpenConnectionsToCloseAndReport() {
        BluetoothDevice second = inRange(MAC2, true);
        BluetoothGatt gatt = connectedSensor(true);
        BluetoothGatt dropping = connect(second);
        plugin.Scan();
        plugin.Disconnect(MAC);
        shadowOf(dropping).getGattCallback().onConnectionStateChange(dropping, 133, BluetoothProfile.STATE_DISCONNECTED);

        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(dropping).isClosed());
        List<String> messages = sent();
        assertEquals(Arrays.asList(
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|MANUAL_DISCONNECT)",
                "HeartRatePlugin.ReportConnection(" + MAC2 + "|6|GATT_ERROR)"), messages.subList(messages.size() - 2, messages.size()));
    }

    @Test
    public void droppedLinkIsKeptWhenEarlyAndForgottenAfterFiveSeconds() throws Exception {
        // Messages 0 to 4 are this setup: new sensor, 4, 2a39, 2a38, 5. The drop right after it
        // with status 133 is message 5, GATT_ERROR, and the reconnect below is still accepted as
        // message 6.
        BluetoothGatt early = connectedSensor(true);
        shadowOf(early).getGattCallback().onConnectionStateChange(early, 133, BluetoothProfile.STATE_DISCONNECTED);

        BluetoothGatt gatt = connect(early.getDevice());
        // Real time passes here, so this test takes over five seconds.
        Thread.sleep(5000);
        // After this later drop, the expected last three messages are DEVICE_NOT_AVAILABLE twice
        // and then DEVICE_NOT_CONNECTED, so the sensor is no longer taken for Connect or a
        // command.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        plugin.Connect(MAC);
        plugin.HeartRateCommand(MAC, new byte[] {1});
        plugin.Disconnect(MAC);

        List<String> messages = sent();
        assertEquals(Arrays.asList(
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|GATT_ERROR)",
                "HeartRatePlugin.ReportConnection(" + MAC + "|4|)"), messages.subList(5, 7));
        assertEquals(Arrays.asList(
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|DEVICE_NOT_AVAILABLE)",
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|DEVICE_NOT_AVAILABLE)",
                "HeartRatePlugin.ReportConnection(" + MAC + "|6|DEVICE_NOT_CONNECTED)"), messages.subList(messages.size() - 3, messages.size()));
    }
}
