/*
 * Exercises the settings tab of MainActivity with BandStandIn attached and its device stored, so
 * commands written to the band can be read back from band.settings by command key. Each test opens
 * screens by tapping a view and building the activity from the intent that tap started. It changes
 * values through dialogs and views, then lets StartedServices settle so the queued band writes
 * run. Checks cover the bytes sent, stored running values, toasts, dialogs and result texts, and
 * what the tab shows once the device is deleted. One test also starts MemberServer for an update
 * check.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.WriteCommandToBLE;
import com.lanratra.ibraceletplus.smartwristband3.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.MemberServer;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;
import com.wangjie.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and the screens it opens, with the band stand-in bound and connected. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BandStandIn band;
    private MainActivity main;

    @Before
    public void openTheSettingsTab() {
        band = BandStandIn.attach();
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling after setup and again after the tab click lets the services started by each
        // step finish before the test begins.
        StartedServices.settle();
        main.findViewById(R.id.setting).performClick();
        StartedServices.settle();
    }

    /** Taps the view and builds the screen it starts with the intent it sent. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, View tapped) throws Exception {
        tapped.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The screen class is loaded by name from the intent's component, and the same intent is
        // passed so its extras reach the new screen; T is whatever type the caller assigns the
        // result to.
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    private static View row(Activity activity, int table, int index) {
        // Takes every second child: index n reads child 2n, skipping the views that sit between
        // rows.
        return ((ViewGroup) activity.findViewById(table)).getChildAt(index * 2);
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted, before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String run(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
    }

    @Test
    public void anAlarmSetOnItsScreenReachesTheBandAndTheSuccessIsShown() throws Exception {
        Activity alarms = open(main, main.findViewById(R.id.alarm_layout));
        Activity alarm = open(alarms, row(alarms, R.id.alarms, 0));
        // The switch turns the alarm on before its time is set.
        alarm.findViewById(R.id.switch_id).performClick();
        // The first parameter row opens the dialog that holds the time picker.
        row(alarm, R.id.function_param, 0).performClick();
        TimePicker picker = (TimePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timePicker);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(45);
        confirm();
        alarm.findViewById(R.id.llSync).performClick();
        StartedServices.settle();

        // alarm 1, on, 06:45, no smart minutes, Monday to Friday
        byte[] sent = band.settings.get(WriteCommandToBLE.SETTING_ALARM);
        assertArrayEquals(new byte[] {1, 1, 6, 45, 0, 0x1f}, java.util.Arrays.copyOfRange(sent, 2, 8));
        assertEquals(alarm.getString(R.string.app_set_alarm_info_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSwitchInMoreSettingsReachesTheBand() throws Exception {
        Activity more = open(main, main.findViewById(R.id.more_settings_layout));
        // The motor shock row starts hidden on this screen.
        assertEquals(View.GONE, more.findViewById(R.id.motor_shock_layout).getVisibility());
        more.findViewById(R.id.anti_lost_switch).performClick();
        more.findViewById(R.id.Turn_wrist_switch).performClick();
        StartedServices.settle();

        // Anti-lost is both stored as a running value and sent as byte 2 of the params command,
        // and the wrist switch shows up as byte 10 of the personal info command.
        assertEquals("true", run("Enable_Anti_Lost"));
        assertEquals(1, band.settings.get(WriteCommandToBLE.SETTING_PARAMS)[2]);
        assertEquals(0, band.settings.get(WriteCommandToBLE.SETTING_PERSONAL_INFO)[10]);
    }

    @Test
    public void theFemaleReminderSetInMoreSettingsReachesTheBand() throws Exception {
        Activity more = open(main, main.findViewById(R.id.more_settings_layout));
        // The female reminder row is visible, unlike the motor shock row.
        assertEquals(View.VISIBLE, more.findViewById(R.id.female_reminder_layout).getVisibility());
        Activity calendar = open(more, more.findViewById(R.id.female_reminder_layout));
        calendar.findViewById(R.id.cbFemaleEnable).performClick();
        calendar.findViewById(R.id.rbPregnancy).performClick();
        // The reminder write is checked only after the calendar finishes, main resumes and
        // services settle.
        calendar.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        StartedServices.settle();

        // on, state 3 (pregnancy)
        assertArrayEquals(new byte[] {1, 3}, java.util.Arrays.copyOfRange(band.settings.get(WriteCommandToBLE.SETTING_REMINDER), 2, 4));
    }

    @Test
    public void theShowTimeIsStoredAndWritten() throws Exception {
        Activity more = open(main, main.findViewById(R.id.more_settings_layout));
        Activity showTime = open(more, more.findViewById(R.id.screen_showtime_layout));
        row(showTime, R.id.function_screenshowtime, 0).performClick();
        ((WheelView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_view_wv)).setSeletion(7);
        // Wheel selection 7 comes out as 12, both in the running value and on screen.
        confirm();
        assertEquals("12", run("Screen_Show_Time"));
        assertEquals("12 " + showTime.getString(R.string.setting_screen_showtime_Tips), text(showTime, R.id.tvData));

        showTime.findViewById(R.id.llSync).performClick();
        StartedServices.settle();
        // The stored 12 goes out as byte 9 of the personal info command, and success is shown as a
        // dialog message rather than a toast.
        assertEquals(12, band.settings.get(WriteCommandToBLE.SETTING_PERSONAL_INFO)[9]);
        assertEquals(showTime.getString(R.string.action_save_screen_show_time_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aShowTimeResultArrivingAfterItsScreenIsGoneShowsNothing() throws Exception {
        Activity more = open(main, main.findViewById(R.id.more_settings_layout));
        Activity showTime = open(more, more.findViewById(R.id.screen_showtime_layout));
        // Sync is tapped and the screen destroyed before settling, so the result arrives with no
        // screen left to show it.
        showTime.findViewById(R.id.llSync).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(showTime);
        StartedServices.settle();
        // A null latest dialog means no dialog was shown at all during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTimedSettingsGoWithThePersonalInfoAndARefusalIsShown() throws Exception {
        Activity idle = open(main, main.findViewById(R.id.idle_layout));
        ((CheckBox) idle.findViewById(R.id.cbSettingEnable)).setChecked(true);
        ((EditText) ((ViewGroup) idle.findViewById(R.id.llSettingFields)).getChildAt(1)).setText("30");
        // Save opens a progress screen, which reports the outcome in tvState.
        Activity progress = open(idle, idle.findViewById(R.id.tvSettingSave));
        StartedServices.settle();
        // The checked box and the typed 30 lead the sedentary bytes of the second personal info
        // command.
        assertArrayEquals(new byte[] {1, 30, 9, 18, 1, 22, 7, 0, 22, 7, 0, 10},
                java.util.Arrays.copyOfRange(band.settings.get(WriteCommandToBLE.SETTING_PERSONAL_INFO_2), 2, 14));
        assertEquals(progress.getString(R.string.app_set_sedentary_info_success), text(progress, R.id.tvState));

        band.refuseSettings = true;
        // A fresh idle screen is opened from main, so nothing from the first save is reused.
        idle = open(main, main.findViewById(R.id.idle_layout));
        progress = open(idle, idle.findViewById(R.id.tvSettingSave));
        StartedServices.settle();
        assertEquals(progress.getString(R.string.app_set_sedentary_info_error), text(progress, R.id.tvState));
    }

    @Test
    public void contactsAreSavedShownAgainAndDeleted() throws Exception {
        Activity more = open(main, main.findViewById(R.id.more_settings_layout));
        // the row is hidden on purpose; its click still opens the screen
        Activity contacts = open(more, more.findViewById(R.id.edit_emergency_contact_layout));
        ((TextView) contacts.findViewById(R.id.name1)).setText("Ann");
        ((TextView) contacts.findViewById(R.id.phone1)).setText("5551");
        ((TextView) contacts.findViewById(R.id.name3)).setText("Bob");
        ((TextView) contacts.findViewById(R.id.phone3)).setText("5553");
        contacts.findViewById(R.id.save_layout).performClick();
        // Saving finishes the contacts screen.
        assertTrue(contacts.isFinishing());

        // Reopening the screen reads the saved contacts back.
        contacts = open(more, more.findViewById(R.id.edit_emergency_contact_layout));
        assertEquals("Ann", text(contacts, R.id.name1));
        assertEquals("5553", text(contacts, R.id.phone3));
        ((TextView) contacts.findViewById(R.id.phone1)).setText("");
        // Clearing contact 1's phone removes the whole first contact, name included, while contact
        // 3 stays.
        contacts.findViewById(R.id.save_layout).performClick();

        contacts = open(more, more.findViewById(R.id.edit_emergency_contact_layout));
        assertEquals("", text(contacts, R.id.name1));
        assertEquals("Bob", text(contacts, R.id.name3));
    }

    @Test
    public void deleteDeviceLeavesNoBoundBand() throws Exception {
        // The tab starts bound: the title names the band, the band is connected, and the search,
        // alarm and more settings rows are shown.
        assertEquals("Band(BBCC)", text(main, R.id.name_text));
        assertTrue(band.isConnected());
        int[] rows = {R.id.search_layout, R.id.alarm_layout, R.id.more_settings_layout};
        for (int id : rows) assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        main.findViewById(R.id.delete_device_layout).performClick();
        // Confirming the dialog removes the stored device and disconnects the band once services
        // settle.
        confirm();
        StartedServices.settle();

        // The device info can still be read but no longer has a name.
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceName());
        assertFalse(band.isConnected());
        assertEquals(View.GONE, main.findViewById(R.id.title_layout).getVisibility());
        for (int id : rows) assertEquals(View.GONE, main.findViewById(id).getVisibility());
        // The same row now reads as adding a new band, and tapping it opens the connect screen.
        assertEquals(main.getString(R.string.setting_new_band), text(main, R.id.delete_or_add_device_text));
        main.findViewById(R.id.delete_device_layout).performClick();
        assertEquals(ConnectDeviceNewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLicencePageLoadsItsTextAndTheUpdateCheckAsksTheServer() throws Exception {
        // The about row lives on the person tab, so that tab is opened first.
        main.findViewById(R.id.person).performClick();
        StartedServices.settle();
        Activity about = open(main, main.findViewById(R.id.tvPersonAbout));
        Activity licence = open(about, about.findViewById(R.id.llSoftLicense));

        assertEquals(about.getString(R.string.soft_license), text(licence, R.id.tvTitle));
        WebView page = (WebView) licence.findViewById(R.id.wvContent);
        // The licence text is loaded with loadDataWithBaseURL, and the data passed contains the
        // heading.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Software license</h1>"));

        // MemberServer runs only for this part and is stopped in finally, so a failed assertion
        // does not leave it running.
        MemberServer.start();
        try {
            // A published app version carries its notes, and the update check shows those notes as
            // the dialog message.
            MemberServer.publishApp(999, "9.9", "Faster sync");
            about.findViewById(R.id.llCheckForUpdates).performClick();
            // Polls for up to about five seconds for the dialog while the request runs on its own
            // thread.
            for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("Faster sync", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            MemberServer.stop();
        }
    }
}
