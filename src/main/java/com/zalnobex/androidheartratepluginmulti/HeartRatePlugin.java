/*
 * Connects Unity to Bluetooth LE heart rate sensors. It scans for devices that advertise the heart
 * rate service, reports each newly seen one, opens GATT connections on request and forwards
 * characteristic values to Unity as hex strings. Adapter and location changes arrive through a
 * broadcast receiver. Scan results arrive through two API-level callbacks that share one parser,
 * and connection events arrive through one GATT callback object. The map Devices, keyed by MAC
 * address, is the state they all share, and an entry whose Gatt is non-null marks a live
 * connection. Calls must follow the order IsBluetoothAvailable, Scan, Connect, because the adapter
 * and the map entries are created by those steps.
 */
package com.zalnobex.androidheartratepluginmulti;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results go back to Unity as strings through UnitySendMessage under four method names:
 * ReportActualBleState, ReportNewSensor, ReportConnection and NotificationCallback. In all but the
 * state report, the message starts with the MAC address followed by a bar.
 */
class HeartRatePlugin extends PluginBase
{
    // Plugin
    private static final String TAG = "AndroidHeartRatePlugin";
    /**
     * Read once at class load and used by scanLeDevice to choose between the API 21 scanner and
     * the older adapter scan.
     */
    private static final int currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * CONNECTING and CONNECTED end in a bar, so a report reads like "mac|4|". DISCONNECTED has
     * none because a reason is always appended after it, as in "mac|6|MANUAL_DISCONNECT".
     */
    private static final String CONNECTIONSTATUS_CONNECTING = "4|";
    private static final String CONNECTIONSTATUS_CONNECTED = "5|";
    private static final String CONNECTIONSTATUS_DISCONNECTED = "6";

	/**
	 * Descriptor that setCharaNoti writes to turn on notifications for the measurement
	 * characteristic.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Used in the pre-API-21 scan filter and to pick the heart rate service out of the discovered
	 * services.
	 */
	private static final UUID UUID_HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	/**
	 * Same service in the ParcelUuid form that ScanFilter.Builder needs on API 21 and later.
	 */
	private static final ParcelUuid PARCELUUID_HR_SERVICE = ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final String STRING_HR_SERVICE = "180d";

	/**
	 * The three characteristics that onServicesDiscovered looks for. Their values are sent to
	 * Unity with the prefixes "2a37;", "2a38;" and "2a39;".
	 */
	private static final UUID UUID_HR_MEASUREMENT_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_HRM_BODY_SENSOR_LOCATION_CHAR = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_HRM_CONTROL_POINT_CHAR = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    /**
     * Per-device record. A scan creates it with only Device set, Connect sets Gatt and
     * ConnectTime, and onServicesDiscovered fills the three characteristics. Disconnect and the
     * disconnect callback clear Gatt again but keep the found characteristics.
     */
    private class BleDevice
    {
        private BleDevice(BluetoothDevice device, long connectTime, BluetoothGatt gatt, BluetoothGattCharacteristic hrm_Measurement, BluetoothGattCharacteristic hrm_BodySensorLocation, BluetoothGattCharacteristic hrmControlPoint)
        {
            Device = device;
            ConnectTime = connectTime;
            Gatt = gatt;
            HRM_Measurement = hrm_Measurement;
			HRM_BodySensorLocation = hrm_BodySensorLocation;
            HRM_ControlPoint = hrmControlPoint;
        }


        private BluetoothDevice Device;
        /**
         * Milliseconds since the epoch at the last Connect, or 0 if the device was only scanned.
         * Subtracted from the current time on disconnect to get the connection length.
         */
        private long ConnectTime;
        /**
         * Non-null only between Connect and a disconnect. Scan, Disconnect and HeartRateCommand
         * all test it to tell whether a connection is open.
         */
        private BluetoothGatt Gatt;
		private BluetoothGattCharacteristic HRM_Measurement;
		private BluetoothGattCharacteristic HRM_BodySensorLocation;
        private BluetoothGattCharacteristic HRM_ControlPoint;
    }
    /**
     * Keyed by MAC address. Filled by scanning, emptied by Scan of all but open connections, and an
     * entry is removed when a device drops after a long connection. GATT callbacks change it on
     * another thread than Unity's calls, so it is a concurrent map.
     */
    private Map<String, BleDevice> Devices = new ConcurrentHashMap<String, BleDevice>();

    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept so that the stop call reaches the same scanner and callback that started the scan. It
     * stays null until the first scan on API 21 or later.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    // Settings
    private boolean Logging;

    /**
     * Turns system broadcasts into ReportActualBleState codes. Bluetooth off sends 4, turning off
     * or on sends 1, on sends 5, location on sends 7 and location off sends 6.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // An intent without an action matches neither branch, so it is dropped before the
            // string comparisons.
            if (action == null) return;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // A missing extra yields BluetoothAdapter.ERROR, which no case handles, so nothing
                // is sent.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                // Bluetooth in powered off
                    case BluetoothAdapter.STATE_OFF:
                        if (Logging) Log.i(TAG, "Bluetooth; state turned off, sending ReportactualBleState(4:POWERED_OFF)");
                        UnitySendMessage("ReportActualBleState", "4");
                        break;

                    // Bluetooth is powering down
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (Logging) Log.i(TAG, "Bluetooth; state turning off, sending ReportactualBleState(1:RESETTING)");
                        UnitySendMessage("ReportActualBleState", "1");
                        break;

                    // Bluetooth is powered on
                    case BluetoothAdapter.STATE_ON:
                        if (Logging) Log.i(TAG, "Bluetooth; state turned on, sending ReportactualBleState(5:POWERED_ON)");
                        UnitySendMessage("ReportActualBleState", "5");
                        break;

                    // Bluetooth is powering on
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (Logging) Log.i(TAG, "Bluetooth; state turning on, sending ReportactualBleState(1:RESETTING)");
                        UnitySendMessage("ReportActualBleState", "1");
                        break;
                }
            }
            else if (action.equals(LocationManager.MODE_CHANGED_ACTION))
            {
                // A missing setting leaves LOCATION_MODE_OFF, so it is reported as location off.
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try
                {
                    // Any mode other than off, whatever its accuracy level, is reported as
                    // location on.
                    locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                }
                catch (Settings.SettingNotFoundException e) {}

                if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
                {
                    // Location is powered on
                    if (Logging) Log.i(TAG, "Location; state turned on, sending ReportActualBleState(7:LOCATION_ON)");
                    UnitySendMessage("ReportActualBleState", "7");
                }
                else
                {
                    // Location is powered off
                    if (Logging) Log.i(TAG, "Location; state turned off, sending ReportActualBleState(6:LOCATION_OFF)");
                    UnitySendMessage("ReportActualBleState", "6");
                }
            }
        }
    };

    /**
     * Registers mReceiver for both the adapter state action and the location mode action. Logging
     * is assigned last, so the registration itself is never logged.
     */
    private void InitPluginAndroid(boolean logging)
    {
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.getActivity().registerReceiver(mReceiver, bluetoothFilter);

        IntentFilter locationFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        this.getActivity().registerReceiver(mReceiver, locationFilter);

        Logging = logging;
        if (Logging) Log.i(TAG, "initialized, Api: " + currentApiVersion);
    }

    /**
     * Reports only whether the phone declares the BLE feature. It says nothing about whether an
     * adapter exists or is enabled.
     */
    public boolean IsBleFeatured()
    {
        boolean returnValue = this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (Logging) Log.i(TAG, "IsBleFeatured: " + returnValue);
        return returnValue;
    }

    /**
     * This is the only place mBluetoothAdapter is assigned, so it must run before
     * IsBluetoothTurnedOn, Scan and StopScan. Once an adapter is found, later calls reuse it
     * without asking the system again.
     */
    public boolean IsBluetoothAvailable()
    {
        // check if device is capable
        if (mBluetoothAdapter == null)
        {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        boolean returnValue = mBluetoothAdapter != null;
        if (Logging) Log.i(TAG, "IsBluetoothAvailable: " + returnValue);
        return returnValue;
    }

    /**
     * Reads the adapter found by IsBluetoothAvailable and has no fallback of its own.
     */
    public boolean IsBluetoothTurnedOn()
    {
        boolean returnValue = mBluetoothAdapter.isEnabled();
        if (Logging) Log.i(TAG, "IsBluetoothTurnedOn: " + returnValue);
        return returnValue;
    }

    public boolean IsLocationTurnedOn()
    {
        // As in the receiver, a missing setting leaves LOCATION_MODE_OFF and counts as off.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try
        {
            // Reads the same secure setting as the location branch of mReceiver, so a poll and a
            // broadcast agree on what counts as on.
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
        }
        catch (Settings.SettingNotFoundException e) {}

        boolean returnValue = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        if (Logging) Log.i(TAG, "IsLocationTurnedOn: " + returnValue);
        return returnValue;
    }

    public void EnableBluetooth()
    {
        if (Logging) Log.i(TAG, "enabling Bluetooth");
        Intent i = new Intent(this.getActivity(), BluetoothDialogActivity.class);
        // The static _receiver field is set before startActivity, so the dialog activity finds
        // this plugin when it starts.
        BluetoothDialogActivity._receiver = this;
        this.getActivity().startActivity(i);
    }

    public void EnableLocation()
    {
        if (Logging) Log.i(TAG, "enabling Location");
        Intent i = new Intent(this.getActivity(), LocationDialogActivity.class);
        // Same hand-off as EnableBluetooth, through the static field of the location dialog
        // activity.
        LocationDialogActivity._receiver = this;
        this.getActivity().startActivity(i);
    }

    // Scanning

    public void StopScan()
    {
        if (Logging) Log.i(TAG, "StopScan");
        // Stops whichever scan API version scanLeDevice picks for this device, without touching
        // Devices.
        scanLeDevice(false);
    }

    public void Scan()
    {
        if (Logging) Log.i(TAG, "Scan");
        // Emptying the map makes every sensor in range be reported again as new. Entries with an
        // open Gatt stay, so that those connections can still be closed and reported.
        for (Iterator<BleDevice> it = Devices.values().iterator(); it.hasNext(); ) if (it.next().Gatt == null) it.remove();
        scanLeDevice(true);
    }

    /**
     * NewApi is suppressed because every newer call is guarded by a check on currentApiVersion.
     */
    @SuppressLint("NewApi")
    private void scanLeDevice(final boolean scan)
    {
        if (scan)
        {
            if (Logging) Log.i(TAG, "starting scan");

            // On API 21 and later, a fresh scanner is fetched on each start and stored for
            // stopping. Results are filtered to the heart rate service, scanning runs in low
            // latency mode, and results go to mLeScanCallback21. Below API 19 neither branch runs,
            // so no scan starts and no sensor is reported.
            if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                // StartScan Api version >= 21
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(PARCELUUID_HR_SERVICE).build();
                filters.add(scanFilter);

                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback21);
            }
            else if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
            {
                // StartScan Api version >= 19, filtered by the heart rate service
                UUID[] services = new UUID[1];
                services[0] = UUID_HR_SERVICE;

                // Older API: only devices advertising one of the listed services reach
                // mLeScanCallback19.
                mBluetoothAdapter.startLeScan(services, mLeScanCallback19);
            }

        }
        else
        {
            if (Logging) Log.i(TAG, "stop scan");

            // Both stop paths check for null, so a stop before any scan does nothing instead of
            // failing.
            if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                // StopScan Api version >= 21
                if (mBluetoothLeScanner != null) mBluetoothLeScanner.stopScan(mLeScanCallback21);
            }
            else if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
            {
                // StopScan Api version >= 19
                if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback19);
            }
        }
    }

    /**
     * Passes the raw advertisement bytes straight to the shared parser.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback19 = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device,
                             final int rssi,
                             final byte[] scanRecord)
        {
            HandleScanCallback(device, rssi, scanRecord);
        }
    };

    private ScanCallback mLeScanCallback21 = new BleScanCallback();

    /**
     * Adapts the API 21 results to the shape of the older callback.
     */
    private class BleScanCallback extends ScanCallback
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // ScanRecord.getBytes returns the same raw advertisement bytes the older callback
            // receives, so HandleScanCallback parses both the same way.
            byte[] scanRecord = result.getScanRecord().getBytes();
            HandleScanCallback(result.getDevice(), result.getRssi(), scanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            // Batch results are only written to the log, even when Logging is off. They never
            // reach HandleScanCallback, so they never produce a ReportNewSensor.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }
    }

    /**
     * Reports each MAC address once per Scan. The first sighting adds an entry to Devices, and
     * every later advertisement from that address fails the containsKey test and is ignored, so
     * its RSSI is never updated.
     */
    private void HandleScanCallback(final BluetoothDevice device,
                                    final int rssi,
                                    final byte[] scanRecord)
    {
        // new device found?
        String macAddress = device.getAddress();

        if (!Devices.containsKey(macAddress))
        {
            // new device
            if (Logging) Log.i(TAG, "***** New Device found *****");
            if (Logging) Log.i(TAG, "DeviceMacAddress: " + macAddress);
            if (Logging) Log.i(TAG, "DeviceName      : " + device.getName());
            if (Logging) Log.i(TAG, "RSSI            : " + rssi);
            if (Logging)
            {
                if (scanRecord != null && scanRecord.length > 0)
                {
	                StringBuilder sb = new StringBuilder(scanRecord.length);
	                for(byte b: scanRecord)
	                    sb.append(String.format("%02X ", b));
                    Log.i(TAG, "ScanRecord      : " + sb.toString());
                }
            }

            // Advertisement data: sequence of [length][type][data...] structures; types 0x08/0x09 hold the device name
            int i = 0;
            String name = "";
            // A null record counts as length 0, so the loop is skipped and the name stays empty.
            while (i < (scanRecord != null ? scanRecord.length : 0))
            {
                // The mask reads the length byte as unsigned, so 0xC8 gives 200 rather than -56.
                // After the increment, i points at the type byte, which the length also counts.
                int length = scanRecord[i++] & 0xFF;
                // A zero length marks the end of the used part of the record.
                if (length == 0) break;
                // Stops before a structure that would run past the array end. This keeps the name
                // read within bounds.
                if (length > scanRecord.length - i) break;

                int type = scanRecord[i];
                if (type == 0) break;
                else if (type >= 0x08 && type <= 0x09)
                {
                    // Data bytes run from i+1 to i+length-1, that is length-1 bytes after the
                    // type. For example, 05 09 41 42 43 44 gives length 5, type 9, and the name is
                    // the four bytes 41 42 43 44, read as UTF-8 like every advertised name.
                    name = new String(scanRecord, i + 1, length - 1, StandardCharsets.UTF_8);
                    if (Logging) Log.i(TAG, "scanRecordName  : " + name);
                }

                // Skips the type and data bytes to reach the next length byte. For 02 01 06 05 09
                // 41 42 43 44, the first pass reads length 2 and type 1 and moves i to 3. The
                // second reads length 5 and type 9, takes the name from indexes 5 to 8, and moves
                // i to 9, which ends the loop. If both type 8 and type 9 appear, the later one
                // wins.
                i += length;
            }

            // A scanned device starts with no connection, ConnectTime 0 and no characteristics.
            BleDevice bleDevice = new BleDevice(device, 0, null, null, null, null);
            Devices.put(macAddress, bleDevice);

            if (Logging) Log.i(TAG, "ReportNewSensor : " + macAddress + "|" + name + "|" + rssi);
            // The message format is "mac|name|rssi". A device that advertises no name gives
            // "mac||-60" for an RSSI of -60.
            UnitySendMessage("ReportNewSensor", macAddress + "|" + name + "|" + rssi);
        }
    }

    // Connection

    public void Disconnect(String macAddress)
    {
        // An address that Devices no longer holds, after a Scan or a long connection that
        // dropped, is not connected either.
        BleDevice bleDevice = Devices.get(macAddress);
        if (bleDevice == null)
        {
            UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_DISCONNECTED + "|DEVICE_NOT_CONNECTED");
            return;
        }
        // A known device without a Gatt was scanned but never connected, or was already
        // disconnected, and gets the same reply as an unknown address.
        BluetoothGatt bluetoothGatt = bleDevice.Gatt;

        if (Logging) Log.i(TAG, "Disconnect " + macAddress + ", Name: " + bleDevice.Device.getName() + ", Gatt: " + bluetoothGatt);

        if (bluetoothGatt == null)
        {
            Log.e(TAG, "Disconnect: " + macAddress + " not connected");
            UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_DISCONNECTED + "|DEVICE_NOT_CONNECTED");
            return;
        }
        // The handle is closed without waiting for a disconnect callback, so this method sends the
        // disconnect report itself.
        bluetoothGatt.close();

        // Clearing Gatt makes a later STATE_DISCONNECTED callback for this device return early
        // without a second report. The entry stays in Devices, so Connect accepts it again without
        // a new scan.
        bleDevice.Gatt = null;
        Devices.put(macAddress, bleDevice);

        // Used only in the log line below.
        long connectionTime = System.currentTimeMillis() - bleDevice.ConnectTime;
        if (Logging) Log.i(TAG, macAddress + " disconnected, reporting Disconnect(MANUAL_DISCONNECT), connectionTime: " + connectionTime + "ms");
        UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_DISCONNECTED + "|MANUAL_DISCONNECT");
    }

    public void DisconnectAll()
    {
        if (Logging) Log.i(TAG, "DisconnectAll");
        // Walks every entry, including devices that were only scanned. Each of those produces its
        // own DEVICE_NOT_CONNECTED report.
        for (String macAddress : Devices.keySet()) Disconnect(macAddress);
    }

    /**
     * Starts a GATT connection for a scanned device. This method sends no report on success; all
     * progress arrives through mGattCallback.
     */
    public void Connect(String macAddress)
    {
        // Only addresses found by the current scan, or still connected from an earlier one, can be
        // connected. Anything else is answered with DEVICE_NOT_AVAILABLE right away.
        if (Devices.containsKey(macAddress) == false)
        {
            UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_DISCONNECTED + "|DEVICE_NOT_AVAILABLE");
            return;
        }

        if (Logging) Log.i(TAG, "Connect: " + macAddress);
        BleDevice bleDevice = Devices.get(macAddress);
        // autoConnect is false, so this is a direct connection attempt rather than waiting in the
        // background for the device. The result arrives in mGattCallback. A handle still open from
        // an earlier Connect is closed first so that it does not leak.
        if (bleDevice.Gatt != null) bleDevice.Gatt.close();
        BluetoothGatt bluetoothGatt = bleDevice.Device.connectGatt(this.getActivity(), false, mGattCallback);

        if (Logging) Log.i(TAG, "Connect for Gatt: " + bluetoothGatt);

        bleDevice.Gatt = bluetoothGatt;
        // Stamped when the connection is requested, so the time measured on disconnect includes
        // connection setup.
        bleDevice.ConnectTime = System.currentTimeMillis();
        Log.i(TAG, "ConnectTime: " + bleDevice.ConnectTime);
        Devices.put(macAddress, bleDevice);
    }

    // Gatt Callback

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Sends CONNECTING when the link comes up and starts service discovery. On a link loss it
        // closes the handle and sends DISCONNECTED with a reason. Other states are only logged.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            String macAddress = gatt.getDevice().getAddress();

            String statusString = "";
            // Status becomes a label for logs and reports. Status 133 gets the label GATT_ERROR,
            // GATT_INSUFFICIENT_AUTHORIZATION gets a short name, and any other status is its
            // decimal number, such as "0" for success.
            switch (status)
            {
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION:
                    statusString = "GATT_INSUF_AUTHORIZATION";
                    break;
                case 133:
                    statusString = "GATT_ERROR";
                    break;
                default:
                    statusString = String.valueOf(status);
                    break;
            }

            // The two branches differ only in how they log. Success is logged at info level when
            // Logging is on, and failure is always logged at error level.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                String newStateString = "";
                switch (newState)
                {
                    case BluetoothProfile.STATE_CONNECTED:
                        newStateString = "connected";
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        newStateString = "disconnected";
                        break;
                    default:
                        newStateString = String.valueOf(newState);
                        break;
                }

                if (Logging) Log.i(TAG, "onConnectionStateChange for Gatt: " + gatt +
                        " with MAC: " + macAddress +
                        ", newState: " + newStateString +
                        ", status: GATT_SUCCESS");
            }
            else
            {
                String newStateString = "";
                switch (newState)
                {
                    case BluetoothProfile.STATE_CONNECTED:
                        newStateString = "connected";
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        newStateString = "disconnected";
                        break;
                    default:
                        newStateString = String.valueOf(newState);
                        break;
                }

                Log.e(TAG, "onConnectionStateChange for Gatt: " + gatt +
                        " with MAC: " + macAddress +
                        ", newState: " + newStateString +
                        ", status: " + statusString);
            }

            // Connected is reported as CONNECTING because values can't flow until discovery, the
            // optional read and the notification setup finish. The CONNECTED report comes later
            // from that chain.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                if (Logging) Log.i(TAG, macAddress + " connected, ReportConnection|" + CONNECTIONSTATUS_CONNECTING);
                UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_CONNECTING);
                try
                {
                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();
                }
                catch (NullPointerException e) { Log.e(TAG, e.getMessage()); }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.e(TAG, macAddress + " disconnected from GATT server");

                BleDevice bleDevice = Devices.get(macAddress);
                BluetoothGatt bluetoothGatt = bleDevice.Gatt;

                // Gatt is already null after a manual Disconnect, which already sent its report.
                if (bluetoothGatt == null)
                {
                    Log.e(TAG, "bluetoothGatt = null, returning");
                    return;
                }

                bluetoothGatt.close();

                bleDevice.Gatt = null;
                Devices.put(macAddress, bleDevice);

                String statusReport = "";
                long connectionTime = System.currentTimeMillis() - bleDevice.ConnectTime;
                // A failure status after at least 5000 ms since Connect is reported as
                // DEVICE_NOT_AVAILABLE and removes the entry, so Connect refuses the address until
                // a scan finds it again. Anything else reports the status label. A failure with
                // 133 after 2000 ms sends "mac|6|GATT_ERROR" and keeps the entry, and a clean
                // disconnect sends "mac|6|0".
                if (status != BluetoothGatt.GATT_SUCCESS && connectionTime >= 5000)
                {
                    statusReport = "DEVICE_NOT_AVAILABLE";
                    Log.e(TAG, "connectionTime: " + connectionTime + " => " + statusReport);
					Devices.remove(macAddress);
                }
                else
                {
                    statusReport = statusString;
                }

                if (Logging) Log.i(TAG, macAddress + " onConnectionStateChange: STATE_DISCONNECTED, ReportConnection|" + CONNECTIONSTATUS_DISCONNECTED + "|" + statusReport);
                UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_DISCONNECTED + "|" + statusReport);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            String macAddress = gatt.getDevice().getAddress();

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (Logging) Log.i(TAG, "onServicesDiscovered for Gatt: " + gatt + " with MAC: " + macAddress + ", status: GATT_SUCCESS");

                // The loop below fills the characteristics into this entry. A characteristic the
                // device doesn't offer keeps its earlier value, which is null for a new entry.
                BleDevice bleDevice = Devices.get(macAddress);

				// loop all services and take relevant ones
				for (BluetoothGattService service : gatt.getServices())
				{
                    if (Logging) Log.i(TAG, "Found Gatt UUID: " + service.getUuid().toString());

					// Heart rate service
					if (service.getUuid().equals(UUID_HR_SERVICE))
					{
						// loop all characteristics and take relevant ones
						for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
						{
							// Heart rate characteristics
                            if (characteristic.getUuid().equals(UUID_HR_MEASUREMENT_CHAR))
                            {
                                bleDevice.HRM_Measurement = characteristic;
                                if (Logging) Log.i(TAG, "HRM_Measurement set");
                            }
                            if (characteristic.getUuid().equals(UUID_HRM_BODY_SENSOR_LOCATION_CHAR))
                            {
                                bleDevice.HRM_BodySensorLocation = characteristic;
                                if (Logging) Log.i(TAG, "HRM_BodySensorLocation set");
                            }
                            if (characteristic.getUuid().equals(UUID_HRM_CONTROL_POINT_CHAR))
                            {
                                bleDevice.HRM_ControlPoint = characteristic;
                                if (Logging) Log.i(TAG, "HRM_ControlPoint set");
                            }
						}
					}
				}

                // Save changed connectedDevice into HashMap
                Devices.put(macAddress, bleDevice);

				// Send Service "2a39;hasControlPoint(0,1)"
                byte[] hasControlPoint = new byte[1];
                // Tells Unity whether commands can be sent. A device with a control point gives
                // the message "mac|2a39;01 ".
                hasControlPoint[0] = (byte) (bleDevice.HRM_ControlPoint == null ? 0 : 1);
                SendString(macAddress, hasControlPoint,"2a39;");

                // Starts the chain read, then the CONNECTED report, then enabling notifications.
                // The reply arrives in onCharacteristicRead and goes through handleData. The body
                // sensor location is optional, so without it, or when its read can't start, the
                // chain goes on at once.
                if (bleDevice.HRM_BodySensorLocation == null || !gatt.readCharacteristic(bleDevice.HRM_BodySensorLocation))
                {
                    // Without the body sensor location, CONNECTED follows right after discovery.
                    UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_CONNECTED);
                    setCharaNoti(macAddress, bleDevice.HRM_Measurement);
                }
            }
            else
            {
                // A failed discovery sends no report, so Unity keeps seeing the device as
                // connecting.
                Log.e(TAG, "onServicesDiscovered for Gatt: " + gatt + " with MAC: " + macAddress + ", status: " + status);
            }
        }

        // Reached only for the body sensor location read started in onServicesDiscovered.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            String macAddress = gatt.getDevice().getAddress();

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (Logging) Log.i(TAG, "onCharacteristicRead for Gatt: " + gatt + " with MAC: " + macAddress + ", status: GATT_SUCCESS on uuid: " + characteristic.getUuid());

                // handleData sends the value and then continues the chain with CONNECTED and
                // notifications.
                handleData(macAddress, characteristic);
            }
            else
            {
                Log.e(TAG, "onCharacteristicRead for Gatt: " + gatt + " with MAC: " + macAddress + ", status: " + status);
                // Only the optional body sensor location is read, so a failed read still goes on
                // to the CONNECTED report and the notifications.
                UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_CONNECTED);
                setCharaNoti(macAddress, Devices.get(macAddress).HRM_Measurement);
            }
        }

        // Result of the notification enable from setCharaNoti. Both outcomes are only logged and
        // never reported to Unity.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            String macAddress = gatt.getDevice().getAddress();
            BleDevice bleDevice = Devices.get(macAddress);

            String statusString = "";
            switch (status)
            {
                case 133:
                    statusString = "GATT_ERROR";
                    break;
                default:
                    statusString = String.valueOf(status);
                    break;
            }

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (Logging) Log.i(TAG, "onDescriptorWrite for Gatt: " + gatt + " with MAC: " + macAddress + ", status: GATT_SUCCESS on uuid: " + descriptor.getCharacteristic().getUuid());

                // Compares against the stored characteristic object to tell the measurement
                // descriptor from any other.
                if (descriptor.getCharacteristic().equals(bleDevice.HRM_Measurement))
                {
                    if (Logging) Log.i(TAG, "onDescriptorWrite for HeartRateCharacteristic_Measurement successful, waiting for onCharacteristicChanged(OnNotify)");
                }
                else
                {
                    if (Logging) Log.i(TAG, "onDescriptionWrite for unknown successful");
                }
            }
            else
            {
                Log.e(TAG, "onDescriptorWrite for Gatt: " + gatt + " with MAC: " + macAddress + ", status: " + statusString);
            }
        }

        // Result of a HeartRateCommand write. Success and failure are only logged.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            String macAddress = gatt.getDevice().getAddress();

            // BluetoothGatt Request Succeeds
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (Logging) Log.i(TAG, "onCharacteristicWrite for Gatt: " + gatt + " with MAC: " + macAddress + ", status: GATT_SUCCESS on uuid: " + characteristic.getUuid());
            }
            // BluetoothGatt Request Failed
            else
            {
                Log.e(TAG, "onCharacteristicWrite for Gatt: " + gatt + " with MAC: " + macAddress + ", status: " + status);
            }
        }

        // Heart rate notifications arrive here after the descriptor write enables them.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            String macAddress = gatt.getDevice().getAddress();

            if (Logging) Log.i(TAG, "onCharacteristicChanged for Gatt: " + gatt + " with MAC: " + macAddress + ", on uuid: " + characteristic.getUuid());

            handleData(macAddress, characteristic);
        }
    };

    /**
     * Null or empty values are dropped without any message. Otherwise the characteristic UUID
     * chooses the prefix, and only the body sensor location also moves the connection chain
     * forward.
     */
    private void handleData(final String macAddress, final BluetoothGattCharacteristic characteristic)
    {
        byte[] value = characteristic.getValue();
        if (value != null && value.length > 0)
        {
            if (Logging)
            {
                StringBuilder sb = new StringBuilder(value.length);
                for(byte b: value)
                    sb.append(String.format("%02X ", b));
                Log.i(TAG, "received value on characteristic " + characteristic.getUuid().toString() + ": " + sb.toString());
            }

            // Body sensor location is read once per connection, so reaching this branch is the
            // point where the connection is ready for notifications.
            if (characteristic.getUuid().equals(UUID_HRM_BODY_SENSOR_LOCATION_CHAR))
            {
                // Send received byte array
                SendString(macAddress, value,"2a38;");

                // Send ConnectionCallback
                if (Logging) Log.i(TAG, "HeartRateMeasurement BodySensorLocation read, setting Notifier for HeartRateMeasurement, ReportConnection: " + macAddress + "|" + CONNECTIONSTATUS_CONNECTED);
                // CONNECTED is reported here after a non-empty body sensor location read. Without
                // that characteristic, or when its read fails, onServicesDiscovered or
                // onCharacteristicRead reports it; an empty read stays at CONNECTING.
                UnitySendMessage("ReportConnection", macAddress + "|" + CONNECTIONSTATUS_CONNECTED);

                BleDevice bleDevice = Devices.get(macAddress);
                // Enabling notifications comes after the CONNECTED report. Measurements can
                // therefore arrive only once Unity has seen CONNECTED.
                setCharaNoti(macAddress, bleDevice.HRM_Measurement);
            }
            else if (characteristic.getUuid().equals(UUID_HR_MEASUREMENT_CHAR))
            {
                // Send received byte array
                SendString(macAddress, value,"2a37;");
            }
            else
            {
                // Send received byte array
                SendString(macAddress, value,"");
            }
        }
    }

    /**
     * Needs an open Gatt from Connect and a characteristic that has the client configuration
     * descriptor. The local enable only routes notifications to this app, and the descriptor write
     * asks the sensor to send them. The boolean results of both calls are not checked, and the
     * outcome of the write arrives in onDescriptorWrite.
     */
    private void setCharaNoti(String macAddress, BluetoothGattCharacteristic characteristic)
    {
        BleDevice bleDevice = Devices.get(macAddress);
        BluetoothGatt bluetoothGatt = bleDevice.Gatt;
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    private void SendString(String macAddress, byte[] bytes, String prefix)
    {
        // The prefix comes first, then each byte as two lowercase hex digits followed by a space.
        // Bytes 01 and AB with prefix "2a39;" give "2a39;01 ab ". The builder size is only a
        // starting capacity.
        StringBuilder sb = new StringBuilder(bytes.length);
		sb.append(prefix);
        for(byte b: bytes)
            sb.append(String.format("%02x ", b));
        if (Logging) Log.i(TAG, "sendString, NotificationCallback: " + macAddress + "|" + sb.toString());
		UnitySendMessage("NotificationCallback", macAddress + "|" + sb.toString());
    }

    /**
     * Writes raw command bytes to the control point found during discovery. The outcome of the
     * write arrives in onCharacteristicWrite.
     */
    public void HeartRateCommand(String macAddress, byte[] command)
    {
        BleDevice bleDevice = Devices.get(macAddress);
        // Yields null when the address is unknown, the connection is closed, or discovery found no
        // control point, so all three cases take the log-only branch.
        BluetoothGattCharacteristic controlPointCharacteristic = bleDevice != null && bleDevice.Gatt != null ? bleDevice.HRM_ControlPoint : null;
		// Commands are written only over an open connection whose service discovery found a
		// control point. Otherwise the command is dropped apart from a log line.
		if (controlPointCharacteristic != null)
        {
            if (Logging) Log.i(TAG, "writing HeartRateControlPoint");
            // The value must be set on the characteristic before the write, because
            // writeCharacteristic sends the value the characteristic holds.
            controlPointCharacteristic.setValue(command);

            bleDevice.Gatt.writeCharacteristic(controlPointCharacteristic);
		}
		else
        {
            if (Logging) Log.i(TAG, "writing HeartRateControlPoint not possible");
		}
    }
}
