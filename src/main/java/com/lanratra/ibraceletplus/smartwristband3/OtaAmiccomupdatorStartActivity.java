/*
 * Hosts the OTA update screen. It reads the device name and address from the launching intent,
 * keeps the screen on and locks portrait. The start-update fragment is only placed on the first
 * two creations, counted in the shared static OtaAmiccomupdatorActivity.enterOnce. Later creations
 * set isLowLayerConnection instead of adding another fragment.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

public class OtaAmiccomupdatorStartActivity extends FragmentActivity {

    private static final String TAG = OtaAmiccomupdatorStartActivity.class.getSimpleName();

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private String mDeviceName;
    private String mDeviceAddress;
    public static final int ID_FRAGMENT_CONTAINER = R.id.update_container;
    /**
     * Static flag that becomes true once enterOnce has reached 2; nothing here resets it.
     */
    public static boolean isLowLayerConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_activity_update);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        Log.i(TAG, "Connect to device, address: " + mDeviceAddress);
        // enterOnce values 0 and 1 replace the container with a new fragment; at 2 or more, no
        // fragment is added.
        if (OtaAmiccomupdatorActivity.enterOnce < 2) {
            getSupportFragmentManager().beginTransaction().replace(ID_FRAGMENT_CONTAINER, OtaAmiccomupdatorStartUpdate.newInstance(mDeviceName, mDeviceAddress)).commit();
        } else {
            OtaAmiccomupdatorStartActivity.isLowLayerConnection = true;
            Log.i(TAG, "MainActivity.enterOnce: " + OtaAmiccomupdatorActivity.enterOnce + ", don't create again.");
        }

        // Incremented on every onCreate, whichever branch ran.
        OtaAmiccomupdatorActivity.enterOnce++;

        // Lock the orientaion of screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
