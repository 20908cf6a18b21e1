/*
 * Supplies the fixtures that HeartRatePluginTest imports statically (the sensor address, the UUID
 * builder, a heart rate service, the Unity-style start and a notification sender) and runs them
 * once end to end in start(). The flow sets the feature flag and adapter in the shadows, starts
 * the plug-in as Unity does, scans for a preloaded advertisement, connects, and gives the new GATT
 * its service before reporting the link up. It then sends one notification, one command and a
 * disconnect. ShadowLog streams to stdout so every logged line is printed.
 */
package com.zalnobex.androidheartratepluginmulti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric, which plays Android, its Bluetooth stack and one
 * heart-rate sensor. Every message the plug-in sends to Unity is printed by the UnityPlayer
 * stand-in. Run it with {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Expands a four-hex-digit assigned number into the Bluetooth base UUID, e.g. "180d" becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** A sensor's heart rate service: measurement with its 2902 descriptor, body sensor location 01, control point. */
    static BluetoothGattService heartRateService(boolean withControlPoint) {
        // A new service is built on each call, so a test can remove or alter a characteristic
        // without touching any other sensor's service.
        BluetoothGattService service = new BluetoothGattService(uuid16("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid16("2a37"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The plug-in enables notifications by writing to this descriptor, which is why the tests
        // find ENABLE_NOTIFICATION_VALUE as a written value.
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic location = new BluetoothGattCharacteristic(uuid16("2a38"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // This value is what the plug-in reads back and reports as "2a38;01 ".
        location.setValue(new byte[] {1});
        service.addCharacteristic(measurement);
        service.addCharacteristic(location);
        if (withControlPoint) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid16("2a39"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /** Unity's side of the start: the activity the plug-in works in, the plug-in, and InitPluginAndroid. */
    static HeartRatePlugin startAsUnity(Activity activity, boolean logging) throws Exception {
        // Set before the plug-in is fetched and initialised, because PluginBase reaches the
        // activity through this field.
        UnityPlayer.currentActivity = activity;
        HeartRatePlugin plugin = PluginBase.instance();
        // Found with getDeclaredMethod and setAccessible, so the call works whatever access
        // InitPluginAndroid has.
        Method init = HeartRatePlugin.class.getDeclaredMethod("InitPluginAndroid", boolean.class);
        init.setAccessible(true);
        init.invoke(plugin, logging);
        return plugin;
    }

    /** The sensor sends a heart rate measurement as a notification. */
    static void notifyHeartRate(BluetoothGatt gatt, byte[] value) {
        // Requires a discovered heart rate service with 2a37, or getService or getCharacteristic
        // returns null and this throws.
        BluetoothGattCharacteristic measurement = gatt.getService(uuid16("180d")).getCharacteristic(uuid16("2a37"));
        // The value is set on the characteristic as well as passed in, so code reading getValue()
        // sees the same bytes.
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A phone with Bluetooth LE, switched on.
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);

        HeartRatePlugin plugin = startAsUnity(activity, true);

        Log.i("Example", "IsBleFeatured " + plugin.IsBleFeatured());
        Log.i("Example", "IsBluetoothAvailable " + plugin.IsBluetoothAvailable());
        Log.i("Example", "IsBluetoothTurnedOn " + plugin.IsBluetoothTurnedOn());
        Log.i("Example", "IsLocationTurnedOn " + plugin.IsLocationTurnedOn());

        // The sensor advertises the heart rate service (0x180D) and its name.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The name structure's length 8 counts the type byte plus the seven characters of "Strap
        // 1".
        byte[] advertisement = {3, 0x03, 0x0D, 0x18, 8, 0x09, 'S', 't', 'r', 'a', 'p', ' ', '1'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0));
        plugin.Scan();
        plugin.StopScan();

        plugin.Connect(MAC);
        // Index 0 is the GATT opened by this first Connect. Here the service is added after
        // Connect but before notifyConnection, where the tests use a connection interceptor
        // instead.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(heartRateService(true));
        shadowOf(gatt).notifyConnection(MAC);

        // Arrives in Unity as "2a37;00 48 ".
        notifyHeartRate(gatt, new byte[] {0x00, 0x48});

        // Written to the control point, which heartRateService(true) provides.
        plugin.HeartRateCommand(MAC, new byte[] {1});
        plugin.Disconnect(MAC);
    }
}
