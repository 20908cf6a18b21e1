/*
 * Hosts the system prompt to turn Bluetooth on. onCreate launches it at once, and onActivityResult
 * reports a refusal to Unity through the static _receiver, then closes.
 */
package com.zalnobex.androidheartratepluginmulti;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
* Dummy activity to start the BT enable dialog
* from the HeartRatePlugin.
*/

public class BluetoothDialogActivity extends Activity {
    public static final int START_BLUETOOTH_DIALOG = 114;

    public static HeartRatePlugin _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, START_BLUETOOTH_DIALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_BLUETOOTH_DIALOG) {
            // Only a cancelled prompt is reported, as state "4"; acceptance sends nothing.
            // _receiver must be set before this activity starts, or this call throws.
            if (resultCode == Activity.RESULT_CANCELED) {
                _receiver.UnitySendMessage("ReportActualBleState", "4");
            }
        }
        finish();
    }
}
