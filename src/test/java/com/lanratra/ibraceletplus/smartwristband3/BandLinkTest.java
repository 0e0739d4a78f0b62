package com.lanratra.ibraceletplus.smartwristband3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The band link: BleFragmentActivity's calls through BluetoothLeService to the band stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {
    /**
     * Its public fields are both inputs (battery, rssi) and records of what the app wrote
     * (findMode, settings, version).
     */
    private BandStandIn band;
    private BleFragmentActivity activity;

    @Before
    public void setUp() {
        band = BandStandIn.attach();
        activity = Robolectric.buildActivity(BleFragmentActivity.class).setup().get();
    }

    private void bindAndConnect() {
        // The band must be stored as bound before the reconnect, since the link is made to the
        // device in the database.
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        activity.reconnectBleDevice(band.address, false);
        StartedServices.settle();
    }

    /**
     * Walks the application's sent broadcasts from the end, so it returns the latest one with that
     * action. It returns null if none was sent, which lets tests assert that a broadcast is
     * absent.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void aScanFindsTheBandAndBroadcastsIt() {
        activity.scanLeDevice(true);
        StartedServices.settle();

        // The scan result arrives as a broadcast carrying the band's name and MAC address as
        // extras.
        Intent found = lastBroadcast("smartwristband3.SCANDEVICEDATA_BROADCAST");
        assertEquals("Band", found.getStringExtra("device_name"));
        assertEquals("C8:0F:10:AA:BB:CC", found.getStringExtra("device_mac_address"));
    }

    @Test
    public void connectingMovesTheStateToConnectedStoresItAndReadsTheVersion() {
        bindAndConnect();

        assertTrue(band.isConnected());
        // State 2 is what a completed connection leaves. The same value must also be broadcast
        // under "state".
        assertEquals(2, activity.getState());
        assertEquals(2, lastBroadcast("smartwristband3.BLESTATECHANGED_BROADCAST").getIntExtra("state", -1));
        // The version is read from the band as a hex string and compared after decoding it with
        // hexStr2Str.
        assertEquals("BANDE09_V090", SysUtils.hexStr2Str(activity.getDeviceVersion()));
    }

    @Test
    public void theBatteryAndSignalAreReadAgainWhileLinked() {
        bindAndConnect();

        band.battery = 30;
        band.rssi = -90;
        // The readings are changed only after connecting. Advancing the looper by 10 seconds shows
        // that the new values arrive through repeated reads during the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Zero is the fallback extra, so a missing extra would fail the check against 30.
        assertEquals(30, lastBroadcast("smartwristband3.BATTERYDATA_BROADCAST").getIntExtra("battery", 0));
        assertEquals(-90, lastBroadcast("smartwristband3.RSSIDATA_BROADCAST").getIntExtra("rssi", 0));
    }

    @Test
    public void findBandSendsTheCommandTheBandReceives() {
        bindAndConnect();

        // Sends a nonzero mode and then 0. The band must record each mode, so the second command
        // clearly overwrote the first.
        activity.findBand(3);
        StartedServices.settle();
        assertEquals(3, band.findMode);

        activity.findBand(0);
        StartedServices.settle();
        assertEquals(0, band.findMode);
    }

    @Test
    public void aStepCountTheBandReportsReachesTheRunningDataAndTheBroadcast() {
        bindAndConnect();

        band.setSteps(4321, 3000, 150000);
        StartedServices.settle();

        // The step count is stored as running data under a key ending in the activity's MAC id, as
        // well as broadcast.
        assertEquals("4321", IBraceletplusSQLiteHelper.getRunningData(null,
                "temp_running_data_step" + activity.getMacid(), "0"));
        Intent running = lastBroadcast("smartwristband3.RUNNINGDATA_BROADCAST");
        assertEquals(4321, running.getIntExtra("stepCount", 0));
        // Distance and calories travel as float extras, so they are compared with a tolerance.
        assertEquals(3000f, running.getFloatExtra("distanceCount", 0f), 0.01f);
        assertEquals(150000f, running.getFloatExtra("calorieCount", 0f), 0.01f);
    }

    @Test
    public void aSettingsWriteReachesTheBandAndItsSuccessIsBroadcast() {
        // Stored before connecting, so the personal-info write built later reads 9.
        IBraceletplusSQLiteHelper.addRunningData(null, "Screen_Show_Time", "9");
        bindAndConnect();

        activity.setPersonalInfo();
        StartedServices.settle();

        // The test expects byte 9 of the personal-info setting that the band received to carry the
        // stored Screen_Show_Time.
        assertEquals(9, band.settings.get(WriteCommandToBLE.SETTING_PERSONAL_INFO)[9]);
        assertNotNull(lastBroadcast("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
    }

    @Test
    public void disconnectingReturnsToIdle() {
        bindAndConnect();

        activity.disconnect(true);
        StartedServices.settle();

        assertFalse(band.isConnected());
        // After disconnecting, the state returns to 0 and that value is broadcast.
        assertEquals(0, activity.getState());
        assertEquals(0, lastBroadcast("smartwristband3.BLESTATECHANGED_BROADCAST").getIntExtra("state", -1));
    }

    @Test
    public void aSettingsWriteWithNoBandLinkedFailsAtOnce() {
        // No bindAndConnect here, so the write has no link to go over.
        activity.setPersonalInfo();
        StartedServices.settle();

        assertTrue(band.settings.isEmpty());
        // The band received nothing. Instead the app broadcasts state 5 along with the error, and
        // no success broadcast is sent.
        assertEquals(5, lastBroadcast("smartwristband3.BLESTATECHANGED_BROADCAST").getIntExtra("state", -1));
        assertNotNull(lastBroadcast("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
        assertNull(lastBroadcast("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
    }
}
