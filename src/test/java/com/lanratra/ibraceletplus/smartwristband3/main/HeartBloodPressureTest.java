/*
 * Robolectric tests of the heart-rate and blood-pressure screens, their alarm settings screens and
 * the day chart, run against BandStandIn. setUp attaches the band, sets user id "9", registers the
 * band and connects to it through BleFragmentActivity before any screen opens. Readings travel
 * from the band through the services into the database and then into the screen's list, which rows
 * waits for. Settings saves are read back from band.settings, and answer returns the result
 * dialog's message. The chart test draws onto a bitmap canvas with a touch position set.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.WriteCommandToBLE;
import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;
import com.lanratra.ibraceletplus.smartwristband3.widget.BloodPressureColumnarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 9: heart-rate and blood-pressure tests on the band, and their alarm screens. */
@RunWith(RobolectricTestRunner.class)
public class HeartBloodPressureTest {
    private static final String MAC = "C80F10AABBCC";
    private BandStandIn band;

    @Before
    public void setUp() {
        band = BandStandIn.attach();
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", "9");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "");
        // Connecting here means every screen the tests open finds the band already connected.
        Robolectric.buildActivity(BleFragmentActivity.class).setup().get().reconnectBleDevice(band.address, false);
        StartedServices.settle();
    }

    /** As CardFragment.doSensor opens it: the "type" extra is the sensor type. */
    private static <T extends Activity> T open(Class<T> screen, int type) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("type", type)).setup().get();
    }

    /** Settles the services, then waits for the screen's history loader thread. */
    private static ListView rows(Activity activity, int count) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.lvContent);
        // Polls up to 100 rounds of 10 ms for the expected row count without asserting, then idles
        // the main looper so posted UI updates run. A miss shows up in the caller's assertions.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            StartedServices.settle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The list moves down in its layout, as when a text above it changes: laid out again, not measured. */
    private static void layOut(ListView list) {
        // Shifting the list by one pixel changes its position without measuring it again.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
    }

    private static String row(ListView list, int id) {
        // Builds a fresh view for row 0, which the assertions show is the newest reading.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aHeartTestShowsStoresAndListsTheReadingsTheBandSends() throws Exception {
        // 76 is what the band reports once the test starts, and sendHeartRate(81, 1) later pushes
        // a second reading.
        band.heartRate = 76;
        HeartActivity heart = open(HeartActivity.class, 1);

        heart.findViewById(R.id.tvSportPlay).performClick();
        ListView shown = rows(heart, 1);
        // Holds the IBraceletplusSQLiteHelper class monitor across the send, settle and relayout,
        // so any code synchronized on that class waits until the block ends.
        synchronized (IBraceletplusSQLiteHelper.class) {
            band.sendHeartRate(81, 1);
            StartedServices.settle();
            layOut(shown);
        }
        ListView list = rows(heart, 2);

        assertEquals("81", text(heart, R.id.tvSportCount));
        assertEquals(heart.getString(R.string.sport_start), text(heart, R.id.tvSportPlay));
        List<HealthDataHistoryInfoItem> stored = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(null, 1, "9", MAC);
        assertEquals(81f, stored.get(0).value, 0f);
        // Readings come back newest first: 81, then 76.
        assertEquals(76f, stored.get(1).value, 0f);
        assertEquals("81", row(list, R.id.ItemTitle));
    }

    @Test
    public void aBloodPressureTestShowsStoresAndListsTheResultAndStopsTheBand() throws Exception {
        band.systolic = 131;
        band.diastolic = 87;
        // A stored type-4 reading gives the list one row before the test starts.
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 118, 76, 4, "9", MAC);
        BloodPressureActivity pressure = open(BloodPressureActivity.class, 2);
        ListView list = rows(pressure, 1);

        synchronized (IBraceletplusSQLiteHelper.class) {
            pressure.findViewById(R.id.tvSportPlay).performClick();
            StartedServices.settle();
            layOut(list);
        }
        rows(pressure, 2);

        HealthDataHistoryInfoItem stored = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(null, 4, "9", MAC).get(0);
        assertEquals(131f, stored.value, 0f);
        // For type 4, value holds the systolic reading and shrinkvalue holds the diastolic
        // reading.
        assertEquals(87f, stored.shrinkvalue, 0f);
        assertEquals("87", row(list, R.id.ItemTitle_min));
        byte[] last = band.received.get(band.received.size() - 1);
        // The band's last received command has BLOOD_PRESSURE_TEST in byte 2 and 0 in byte 3.
        assertEquals(WriteCommandToBLE.BLOOD_PRESSURE_TEST, last[2]);
        assertEquals(0, last[3]);
    }

    private static void pick(Activity screen, int row, int value) {
        screen.findViewById(row).performClick();
        // Tapping the row opens an AlertDialog with a set_heart NumberPicker. The value is set
        // there and confirmed with the positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.set_heart)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String answer(Activity screen) {
        // Tapping llSync shows a dialog. Once services settle, the dialog shown just before the
        // latest must have been dismissed, and the latest dialog's message is the result.
        screen.findViewById(R.id.llSync).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StartedServices.settle();
        assertFalse(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).isShowing());
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void savingAHeartAlarmWritesItToTheBandAndClosesOnSuccess() {
        HeartActivity heart = open(HeartActivity.class, 1);
        heart.findViewById(R.id.heart_set_layout).performClick();
        Intent next = shadowOf(heart).getNextStartedActivity();
        // the band's version not read yet: the screen still opens
        IBraceletplusSQLiteHelper.addRunningData(null, "device_fw_" + MAC, "");
        HeartSetActivity set = Robolectric.buildActivity(HeartSetActivity.class, next).setup().get();

        pick(set, R.id.heart_alarmLayout, 150);
        pick(set, R.id.heart_alarmLayout_min, 55);

        assertEquals(set.getString(R.string.heart_save_success), answer(set));
        byte[] written = band.settings.get(WriteCommandToBLE.SETTING_PERSONAL_INFO);
        // 150 does not fit a signed byte, so it is read with & 0xff, while 55 fits as it is.
        assertEquals(150, written[12] & 0xff);
        assertEquals(55, written[13]);
        assertEquals("150 BPM", text(set, R.id.heart_alarmText));
    }

    @Test
    public void aRefusedBloodPressureThresholdShowsTheErrorAfterItsWrite() {
        BloodPressureActivity pressure = open(BloodPressureActivity.class, 2);
        pressure.findViewById(R.id.bloodpressure_set_layout).performClick();
        Intent next = shadowOf(pressure).getNextStartedActivity();
        BloodPressureSetActivity set = Robolectric.buildActivity(BloodPressureSetActivity.class, next).setup().get();
        // Refusal is switched on after the screen opens, so only the save is refused.
        band.refuseSettings = true;

        pick(set, R.id.bloodpressure_SYSLayout, 260);

        assertEquals(set.getString(R.string.blood_save_error), answer(set));
        byte[] written = band.settings.get(WriteCommandToBLE.SETTING_THRESHOLD);
        // The threshold is a big-endian 16-bit value in bytes 4 and 5: 260 is 1 * 256 + 4.
        assertEquals(260, (written[4] & 0xff) << 8 | written[5] & 0xff);
        // The value stays stored locally even though the band refused it.
        assertEquals("260", IBraceletplusSQLiteHelper.getRunningData(null, "BloodPressure_SYS", ""));
    }

    @Test
    public void theDayChartDrawsFromItsListAndSurvivesATouchWithNoListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BloodPressureColumnarView chart = new BloodPressureColumnarView(activity);
        // One "max,min" string for each of the 24 slots. Only slot 9 is non-zero, at 128 over 84.
        ArrayList<String> hours = new ArrayList<String>(Collections.nCopies(24, "0,0"));
        hours.set(9, "128,84");
        chart.setData(hours, new ArrayList<String>(), 240, 60);
        // 980 px wide, leaving 920 px between the two 30 px margins.
        chart.layout(0, 0, 980, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(980, 300, Bitmap.Config.ARGB_8888));
        // slot 9's centre: the 30 px margin, then 19 of the 49 widths between the margins
        chart.setTouchPos(30 + 19 * 920 / 49f);

        // This first draw runs with no listener set and must not throw. The second draw reports
        // the touched slot's max, min and index.
        chart.draw(canvas);
        final int[] selected = new int[3];
        chart.setOnSlidingListener(new BloodPressureColumnarView.OnSlidingListener() {
            @Override
            public void SlidingDisOver(int max, int min, int index) {
                selected[0] = max;
                selected[1] = min;
                selected[2] = index;
            }
        });
        chart.draw(canvas);

        assertEquals("128 84 9", selected[0] + " " + selected[1] + " " + selected[2]);
    }
}
