package com.lanratra.ibraceletplus.smartwristband3.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.MemberServer;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The first-run wizard and the connect screen, with the band stand-in and the member server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardConnectTest {
    private BandStandIn band;

    @Before
    public void setUp() {
        band = BandStandIn.attach();
    }

    @After
    public void tearDown() {
        MemberServer.stop();
    }

    private static void run(long ms) {
        // Settling both before and after the looper advance lets service work queued by looper
        // tasks, and looper tasks queued by services, both run.
        StartedServices.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StartedServices.settle();
    }

    private static String data(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity from, Class<?> screen) {
        // Non-matching intents are popped and dropped, so a later call cannot find them again. An
        // AssertionError is thrown once the queue is empty.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches from the newest broadcast backwards and returns null when none has the action.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** Lists the band the stand-in advertises on the screen's list and taps it. */
    private static void tapBand(Activity screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        assertEquals(1, list.getChildCount());
        assertEquals("Band(BBCC)", ((TextView) list.getChildAt(0).findViewById(R.id.ItemTitle)).getText().toString());
        shadowOf(list).performItemClick(0);
        run(500);
    }

    @Test
    public void theWizardBindsTheAdvertisedBandStoresEachPagesChoiceAndUploadsThemOnLeaving() throws Exception {
        MemberServer.start();
        // The user is registered and logged in on the server first. Its token is stored as
        // "passport" and its uid as "userid", and the final profile query uses the same token.
        JSONObject user = new JSONObject().put("username", "ann@mail.org").put("pwd", "secret1");
        MemberServer.order("register", user);
        JSONObject login = MemberServer.order("login", user);
        String tid = login.getString("tid");
        IBraceletplusSQLiteHelper.addRunningData(null, "passport", tid);
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", login.getString("uid"));
        // a profile typed on the profile screen
        IBraceletplusSQLiteHelper.addRunningData(null, "Height", "181.5");
        // Height 181.5 and weight 80 are the values the wizard pages are expected to start from.
        IBraceletplusSQLiteHelper.addRunningData(null, "Weight", "80");

        // Location is switched off, and the wizard is expected to open with the location-needed
        // dialog.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A zero-length run still settles the services MainActivity started before the wizard
        // intent is popped.
        run(0);
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class,
                started(main, WizardActivity.class)).setup();
        WizardActivity wizard = controller.get();
        assertEquals(wizard.getString(R.string.android_6_needs_location_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        wizard.findViewById(R.id.start_search_tx).performClick();
        // 3100 ms covers the scan, so the list is filled before it is read.
        run(3100);
        tapBand(wizard, R.id.pager_nearby_device_listView);
        assertEquals(band.address, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertTrue(band.isConnected());
        // Binding moves the wizard to state 2, whose page title is the gender question.
        assertEquals(2, wizard.getState());

        assertEquals(wizard.getString(R.string.setting_user_info_gender), text(wizard, R.id.pager_title));
        wizard.findViewById(R.id.female_image).performClick();
        // Choosing female stores Gender "0" immediately.
        assertEquals("0", data("Gender"));
        wizard.findViewById(R.id.next_tx).performClick();
        run(100);
        // The stored 181.5 is shown, and stored back, as 181, with the fraction dropped.
        assertEquals("181", text(wizard, R.id.height_tx));
        assertEquals("181", data("Height"));
        wizard.findViewById(R.id.next_tx).performClick();
        run(100);
        assertEquals("1990", text(wizard, R.id.birthday_tx));
        ((it.sephiroth.android.library.widget.HListView) wizard.findViewById(R.id.lvbirthday)).setSelection(1985 - 1900);
        // The birth-year list starts at 1900, so index 85 selects 1985 in place of the default
        // 1990.
        run(100);
        wizard.findViewById(R.id.next_tx).performClick();
        run(100);
        // The birthday is stored as the first of January of the chosen year.
        assertEquals("1985-01-01", data("Birthday"));
        assertEquals("80", text(wizard, R.id.weight_tx));
        ((it.sephiroth.android.library.widget.HListView) wizard.findViewById(R.id.lvweight)).setSelection(75 - 20);
        // The weight list starts at 20, so index 55 selects 75, which is stored once the selection
        // settles.
        run(100);
        assertEquals("75", data("Weight"));
        wizard.findViewById(R.id.next_tx).performClick();
        run(100);
        assertEquals("5000", text(wizard, R.id.step_tx));
        ((it.sephiroth.android.library.widget.HListView) wizard.findViewById(R.id.lvstep)).setSelection((8000 - 3000) / 500);
        // The step list starts at 3000 in steps of 500, so index 10 selects 8000. The sleep goal
        // is stored as 480 at the same time.
        run(100);
        assertEquals("8000", data("goal_step"));
        assertEquals("480", data("goal_sleep"));

        wizard.findViewById(R.id.next_tx).performClick();
        // Next on the last page finishes the wizard. After it is destroyed, the chosen 75 is the
        // newest type-20 weight entry for the stored user.
        assertTrue(wizard.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(75f, IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, data("userid")).get(0).getValue(), 0.01f);
        JSONObject profile = null;
        // The profile reaches the server in the background, so the server is polled up to 100
        // times, 50 ms apart, until the returned profile has a weight.
        for (int i = 0; i < 100 && (profile == null || !profile.has("weight")); i++) {
            Thread.sleep(50);
            profile = MemberServer.order("member_info", new JSONObject().put("tid", tid)).getJSONArray("userinfo").getJSONObject(0);
        }
        // The server holds gender 0, the truncated height 181, the chosen weight and the chosen
        // birthday.
        assertEquals("0 181 75.0 1985-01-01", profile.get("gender") + " " + profile.get("height") + " "
                + profile.get("weight") + " " + profile.get("birth"));
    }

    /** The connect screen as SettingFragment opens it, with the advertised band tapped. */
    private static ActivityController<ConnectDeviceNewActivity> connect(Intent intent) {
        ActivityController<ConnectDeviceNewActivity> controller =
                Robolectric.buildActivity(ConnectDeviceNewActivity.class, intent).setup();
        run(500);
        tapBand(controller.get(), R.id.nearby_device_listView);
        // once connected, the screen starts the device check, which the band passes
        assertEquals(200, lastBroadcast("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE").getIntExtra("error_code", 0));
        return controller;
    }

    @Test
    public void theConnectScreenBindsConnectsAndShowsTheConnectedState() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(0);
        main.findViewById(R.id.setting).performClick();
        run(0);
        // The delete-device row of the settings tab is what opens the connect screen.
        main.findViewById(R.id.delete_device_layout).performClick();

        ConnectDeviceNewActivity screen = connect(started(main, ConnectDeviceNewActivity.class)).get();
        // Opened from the settings tab, the screen finishes itself once connected, and its label
        // still reads as connected.
        assertTrue(screen.isFinishing());
        assertEquals(band.address, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertTrue(band.isConnected());
        assertEquals(screen.getString(R.string.state_connected), text(screen, R.id.tvConnectState));
    }

    @Test
    public void findBandReachesTheBandAndEndsItsAlert() {
        ActivityController<ConnectDeviceNewActivity> controller = connect(new Intent());
        ConnectDeviceNewActivity screen = controller.get();
        screen.findViewById(R.id.btCallBand).performClick();
        run(0);
        // Pressing find puts the band in find mode 3. The alert ends on its own, so the mode is 0
        // again after 3000 ms.
        assertEquals(3, band.findMode);
        run(3000);
        assertEquals(0, band.findMode);

        // stopped by a second press: it stays stopped
        screen.findViewById(R.id.btCallBand).performClick();
        screen.findViewById(R.id.btCallBand).performClick();
        // Waiting past the alert's length shows that no later step turns find mode back on after
        // the second press.
        run(3100);
        assertEquals(0, band.findMode);

        // leaving the screen ends the alert for good
        screen.findViewById(R.id.btCallBand).performClick();
        // Destroying the screen while the alert runs must also leave find mode at 0 after the
        // wait.
        controller.pause().stop().destroy();
        run(3100);
        assertEquals(0, band.findMode);
    }

    @Test
    public void disconnectUnbindsAndDropsTheLink() {
        ConnectDeviceNewActivity screen = connect(new Intent()).get();
        screen.findViewById(R.id.btDisconnect).performClick();
        run(100);
        // Disconnecting clears the stored address to null, drops the band's link, and returns the
        // screen to state 0 with the disconnected label.
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertTrue(!band.isConnected());
        assertEquals(0, screen.getState());
        assertEquals(screen.getString(R.string.state_disconnected), text(screen, R.id.tvConnectState));
    }
}
