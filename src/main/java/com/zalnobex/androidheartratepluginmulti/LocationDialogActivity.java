package com.zalnobex.androidheartratepluginmulti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
* Dummy activity to start the LOCATION setting dialog from the HeartRatePlugin
* and report a failure in case the required settings have not been provided.
*/
public class LocationDialogActivity extends Activity {
    public static final int START_LOCATION_DIALOG = 115;

    public static HeartRatePlugin _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("LocationDialogActivity", "onCreate");
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Log.i("LocationDialogActivity", "intent: " + intent);
        // The request code is checked on return so only this settings screen triggers the location
        // check.
        startActivityForResult(intent, START_LOCATION_DIALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("LocationDialogActivity", "onActivityResult, got requestCode " + requestCode + " and resultCode " + resultCode);
        if (requestCode == START_LOCATION_DIALOG) {
            // Report a failure if location is switched off or its mode cannot be read
            try {
                // The result code is not relied on; the current mode is read back after the user
                // leaves the settings screen.
                int mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                    _receiver.UnitySendMessage("ReportActualBleState", "6");
                }
            } catch (Settings.SettingNotFoundException e) {
                _receiver.UnitySendMessage("ReportActualBleState", "6");
            }
        }
        // Finishes on every result so this helper activity closes.
        finish();
    }
}
