package com.lanratra.ibraceletplus.smartwristband3.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.KeepAliveService;
import com.lanratra.ibraceletplus.smartwristband3.NLService;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Notifications and calls forwarded to the band, the app choice screen, and the band-driven camera. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToBandTest {
    private BandStandIn band;
    private MainActivity main;

    @Before
    public void setUp() {
        band = BandStandIn.attach();
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartedServices.settle();
        // The tests click rows and switches of main directly, so the settings tab is opened here
        // once, with a settle on each side.
        main.findViewById(R.id.setting).performClick();
        StartedServices.settle();
    }

    /** The system binds the listener once the user has granted notification access. */
    private static NLService listener() {
        // Each call builds and creates a fresh listener instance. The liveness test relies on
        // creation alone, with no other start step, to start KeepAliveService.
        return Robolectric.buildService(NLService.class).create().get();
    }

    private static void post(NLService listener, String app, String title, String text) {
        // Only a title and a text are set. For an ordinary app the band receives them joined as
        // "title: text", as the first test expects.
        Notification n = new Notification.Builder(listener, "chat").setContentTitle(title).setContentText(text).build();
        // The app name is passed as both the package and the op-package, with notification id 1,
        // and the post is handled before settling.
        listener.onNotificationPosted(new StatusBarNotification(app, app, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0L));
        StartedServices.settle();
    }

    private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
        from.findViewById(row).performClick();
        // getNextStartedActivity pops the intent that the click started. The screen is then built
        // from that same intent, so it sees the extras the app passed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    public void aNotificationOfAnEnabledAppReachesTheBandAsTextAndOneOfADisabledAppDoesNot() {
        AppShowNotificationActivity apps = open(main, R.id.message_push_layout, AppShowNotificationActivity.class);
        ListView list = apps.findViewById(R.id.lv);
        // The row is read through the ViewHolder tag of the list's third child. The next line
        // checks its package, so a change in list order fails here rather than later.
        AppShowNotificationActivity.ViewHolder twitter = (AppShowNotificationActivity.ViewHolder) list.getChildAt(2).getTag();
        assertEquals("com.twitter.android", twitter.packageName.getText().toString());
        // Turning the row's switch off stores "false" under "nls_" followed by the package name.
        twitter.MsgSwitchButton.performClick();
        assertEquals("false", IBraceletplusSQLiteHelper.getRunningData(null, "nls_com.twitter.android", ""));

        NLService listener = listener();
        post(listener, "com.whatsapp", "Ann", "See you at 8");
        post(listener, "com.twitter.android", "Bob", "New follower");
        // Only the still-enabled app's notification reached the band, as title, colon, text. The
        // switched-off app added nothing.
        assertEquals(Arrays.asList("Ann: See you at 8"), band.texts);
    }

    @Test
    public void anIncomingCallReachesTheBandUntilTheCallSwitchIsOff() {
        listener();
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // A ring with a number sends that number to the band as text. Going off-hook afterwards
        // counts once in offHooks.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        StartedServices.settle();
        assertEquals(Arrays.asList("5551234"), band.texts);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        StartedServices.settle();
        assertEquals(1, band.offHooks);

        // After the phone switch is clicked, the state passes through idle so that a new ring is a
        // fresh call. That call adds neither a text nor an off-hook.
        main.findViewById(R.id.phone_SwitchButton).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5559876");
        StartedServices.settle();
        assertEquals(1, band.texts.size());
        assertEquals(1, band.offHooks);
    }

    @Test
    public void theForwardedNotificationAndCallerGoOnlyToThisApp() {
        post(listener(), "com.whatsapp", "Ann", "See you at 8");
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        StartedServices.settle();
        int sent = 0;
        // Counts only the broadcasts with the NLService.NOTIFY_NLS action, one for the
        // notification and one for the call. Each must carry this app's package so that no other
        // app receives it.
        for (Intent intent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (!NLService.NOTIFY_NLS.equals(intent.getAction())) continue;
            assertEquals(main.getPackageName(), intent.getPackage());
            sent++;
        }
        assertEquals(2, sent);
    }

    @Test
    public void anSmsReachesTheBandUntilTheSmsSwitchIsOff() {
        NLService listener = listener();
        // For the SMS app package, only the message text is forwarded, without the title.
        post(listener, "com.android.mms", "Ann", "Call me");
        assertEquals(Arrays.asList("Call me"), band.texts);

        main.findViewById(R.id.sms_SwitchButton).performClick();
        post(listener, "com.android.mms", "Ann", "Call me now");
        assertEquals(1, band.texts.size());
    }

    private static int settingColour(AppShowNotificationActivity apps) {
        // One second of looper time passes before the colour is read, giving the screen's liveness
        // check time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return ((TextView) apps.findViewById(R.id.tvSetting)).getCurrentTextColor();
    }

    @Test
    public void theLivenessCheckAnswersOnceTheListenerRunsAndKeepsTheAppAlive() {
        // Access is marked as granted in secure settings, but no listener has been created yet, so
        // the setting label is expected to be red.
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(main, NLService.class).flattenToString());
        int red = main.getResources().getColor(R.color.red);
        assertEquals(red, settingColour(open(main, R.id.message_push_layout, AppShowNotificationActivity.class)));

        // Creating the listener starts KeepAliveService, and the next opened screen's check then
        // succeeds, so its label is no longer red.
        listener();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotEquals(red, settingColour(open(main, R.id.message_push_layout, AppShowNotificationActivity.class)));
    }

    @Test
    public void withoutAccessThePromptOpensTheSettingsOrTurnsEveryAppOff() {
        AppShowNotificationActivity apps = open(main, R.id.message_push_layout, AppShowNotificationActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without access the screen shows a prompt when it opens. Its positive button starts the
        // system notification-listener settings screen.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(apps).getNextStartedActivity().getAction());

        apps = open(main, R.id.message_push_layout, AppShowNotificationActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button stores "false" for the listed apps, checked here for one package,
        // and the visible row switches show as unchecked.
        assertEquals("false", IBraceletplusSQLiteHelper.getRunningData(null, "nls_com.tencent.mobileqq", ""));
        ListView list = apps.findViewById(R.id.lv);
        assertFalse(((AppShowNotificationActivity.ViewHolder) list.getChildAt(1).getTag()).MsgSwitchButton.isChecked());
    }

    @Test
    public void shakeModeOpensAndClosesAroundTheCameraScreenAndAShakeTakesThePicture() {
        ControlThePhoneActivity control = open(main, R.id.control_phone, ControlThePhoneActivity.class);
        // The control screen opens the camera with mode 1 as an extra, and opening it turns the
        // band's shake mode on once services settle.
        CameraActivity camera = open(control, R.id.take_picture_layout, CameraActivity.class);
        Intent toCamera = camera.getIntent();
        assertEquals(1, toCamera.getIntExtra("mode", 0));
        StartedServices.settle();
        assertTrue(band.shakeMode);

        SurfaceView preview = camera.findViewById(R.id.svCamera);
        // Robolectric does not create the preview surface, so its first callback is called by hand
        // before the band shakes.
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceCreated(preview.getHolder());
        band.shake();
        StartedServices.settle();
        String saved = ((TextView) camera.findViewById(R.id.tvCameraState)).getText().toString();
        // The state label holds the saved file's path starting at its first '/', and that file
        // must exist.
        assertTrue(new File(saved.substring(saved.indexOf('/'))).exists());

        camera.finish();
        // The camera's result is delivered to the control screen by hand. Handling it turns shake
        // mode off again.
        shadowOf(control).receiveResult(toCamera, Activity.RESULT_OK, null);
        StartedServices.settle();
        assertFalse(band.shakeMode);
    }
}
