package com.lanratra.ibraceletplus.smartwristband3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.newui.MoreSettingsActivity;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.MemberServer;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Firmware update from more settings' firmware row: OtaActivity with the band SDK's updater, or, for
 * the band names mapped to OTA type 1, OtaAmiccomupdatorActivity with the AMICCOM updater.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Replaced on every checkFirmware call, so a test that checks twice ends up holding the second
     * band.
     */
    private BandStandIn band;

    @Before
    public void setUp() {
        MemberServer.start();
    }

    @After
    public void tearDown() {
        MemberServer.stop();
    }

    /** Runs the services and the main looper until the condition holds: requests run on their own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round settles the services, advances the main looper by 50 ms and sleeps 10 ms, for
        // at most 500 rounds. Like the other await, it returns quietly on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            StartedServices.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A linked band of that name; more settings' firmware row opens the screen it leads to, which checks. */
    @SuppressWarnings("unchecked")
    private Activity checkFirmware(String bandName) throws Exception {
        // The band name decides which update screen the firmware row opens. The MAC address is the
        // same for every band.
        band = BandStandIn.attach(bandName, "C8:0F:10:AA:BB:CC");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        MoreSettingsActivity more = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        // The band must be linked before the row is clicked, because the update screen relies on
        // the connection made here.
        more.reconnectBleDevice(band.address, false);
        StartedServices.settle();
        more.findViewById(R.id.device_update_layout).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        // The screen is built from the class name in the started intent, with that intent passed
        // through. The test therefore follows whichever updater the app picked rather than
        // assuming one.
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()),
                next).setup().get();
        StartedServices.settle();
        screen.findViewById(R.id.but_sle_firmware).performClick();
        // The check ends either in a dialog, for an offer or an error, or in a toast, for no
        // update, so the wait accepts both.
        await(() -> latestDialogMessage() != null || ShadowToast.getLatestToast() != null);
        return screen;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown. Otherwise it returns the message as text,
        // even if the message was not set as a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void upgrade() {
        // Always presses the most recent alert, so it must be called right after the offer dialog
        // appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anOlderBandIsOfferedTheNewerFirmwareAndEndsOnIt() throws Exception {
        // The published version is one step above the band's V090, so an update is offered.
        MemberServer.putFirmware("BANDE09_V091", new byte[100], "Fixes");
        OtaActivity ota = (OtaActivity) checkFirmware("Band");
        // The check records the band's battery reading, which is 80 here.
        assertEquals("80", IBraceletplusSQLiteHelper.getRunningData(null, "temp_battery_value", ""));
        // The firmware label's second line shows the band's current version without its prefix.
        assertEquals("V090", ((TextView) ota.findViewById(R.id.tv_fw)).getText().toString().split("\n")[1]);
        assertEquals(ota.getString(R.string.new_firmware_version) + " BANDE09_V091", latestDialogMessage());

        upgrade();
        // The latest dialog shown during the upgrade stays open until the upgrade has finished.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("BANDE09_V091", band.version);
    }

    @Test
    public void aBandOnTheAmiccomUpdaterIsOfferedTheNewerImageAndEndsOnIt() throws Exception {
        // For this updater, the image is the version name in ASCII followed by zeros, up to 100
        // bytes.
        MemberServer.putFirmware("BANDE09_V091", Arrays.copyOf("BANDE09_V091".getBytes(StandardCharsets.US_ASCII), 100), "Fixes");
        OtaAmiccomupdatorActivity ota = (OtaAmiccomupdatorActivity) checkFirmware("Smart Watch");
        // On this screen, the offer dialog shows the release notes, not the version.
        assertEquals("Fixes", latestDialogMessage());

        upgrade();
        // A one-slot array lets the lambda store the intent it polls for.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(ota).getNextStartedActivity()) != null);
        assertEquals(OtaAmiccomupdatorStartActivity.class.getName(), next[0].getComponent().getClassName());
        // The start screen is launched by the test, because Robolectric does not launch started
        // activities by itself.
        Robolectric.buildActivity(OtaAmiccomupdatorStartActivity.class, next[0]).setup();
        // The upgrade counts as done only once the version read back from the band has changed.
        await(() -> "BANDE09_V091".equals(SysUtils.hexStr2Str(ota.getDeviceVersion())));
        assertEquals("BANDE09_V091", band.version);
        assertEquals(ota.getString(R.string.upgrade_new_firmware_version_file_success), latestDialogMessage());
    }

    @Test
    public void aCurrentBandGetsNoUpdateOnEitherScreen() throws Exception {
        // The server holds the same version the band reports, so neither screen should offer
        // anything.
        MemberServer.putFirmware("BANDE09_V090", new byte[100], "Fixes");
        Activity ota = checkFirmware("Band");
        assertEquals(ota.getString(R.string.no_update_firmware), ShadowToast.getTextOfLatestToast());

        // Without this reset, the toast from the first check would end the second check's wait
        // immediately.
        ShadowToast.reset();
        Activity amiccom = checkFirmware("Smart Watch");
        assertEquals(amiccom.getString(R.string.cur_firmware_version_is_newest, "V090"), latestDialogMessage());
    }

    @Test
    public void withNoNetworkTheCheckGivesTheNetworkMessage() throws Exception {
        MemberServer.putFirmware("BANDE09_V091", new byte[100], "Fixes");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all, so the check must fail before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity ota = checkFirmware("Band");
        assertEquals(ota.getString(R.string.app_network_error_not_available), latestDialogMessage());
        // No non-alert dialog may be left showing, so the check must not leave any other dialog
        // open after the network error.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && !(d instanceof AlertDialog)));
    }
}
