/*
 * Seeds the database with sport, sleep, heart rate and blood pressure records for one user and
 * device. It then opens MainHistoryActivity at each page number and checks the summary text and
 * record list built for a day. The page number and sport type travel as intent extras, the prev
 * button steps a page back one day, and a tab swaps the page shown. One test taps the blood
 * pressure chart at a computed column. Another waits on the asynchronous load of CalorieActivity
 * before following a row into page 5.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband3.main.CalorieActivity;
import com.lanratra.ibraceletplus.smartwristband3.main.MainFragment;
import com.lanratra.ibraceletplus.smartwristband3.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband3.widget.BloodPressureColumnarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryPagesTest {
    private static final String UID = "20001";
    private static final String MAC = "AABBCCDDEEFF";

    @Before
    public void setUp() {
        // Every test runs as this user id with one bound band, and every record below is stored
        // under the same id and MAC.
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", UID);
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, "Band", "AA:BB:CC:DD:EE:FF", "");
    }

    private static void sport(int type, int step, int distance, int calorie, String time) {
        // Only type, step, distance, calorie and time vary between records; the remaining
        // arguments, including the 60, are the same for all of them.
        IBraceletplusSQLiteHelper.addSportHistoryData(null, UID, MAC, step, distance, calorie, 0, "+0000", 0, type, 60, time);
    }

    private static Activity page(int page) {
        // Pages here are opened with sport type 1; only the calorie test reaches page 5 with
        // another type.
        Intent intent = new Intent().putExtra(MainFragment.MainFragment_MORE_LAYOUT, page)
                .putExtra(MainFragment.MainFragment_SPORT_TYPE, 1);
        return Robolectric.buildActivity(MainHistoryActivity.class, intent).setup().get();
    }

    private static String summary(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvHistorySummary)).getText().toString();
    }

    private static int records(Activity activity) {
        return ((ListView) activity.findViewById(R.id.lvHistoryRecords)).getAdapter().getCount();
    }

    @Test
    public void eachPageShowsTheRecordsStoredForItsDay() {
        // Records are timed by day strings, so each lands on today or yesterday whatever the hour
        // the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        sport(0, 500, 400, 20000, today + " 08:00:00");
        sport(0, 700, 560, 28000, today + " 09:00:00");
        sport(0, 9999, 8000, 400000, yesterday + " 09:00:00");
        sport(12, 0, 0, 0, yesterday + " 17:00:00");
        sport(12, 0, 0, 0, yesterday + " 23:00:00");
        sport(12, 1, 0, 0, today + " 01:00:00");
        sport(12, 2, 0, 0, today + " 02:00:00");
        sport(1, 1000, 900, 50000, today + " 07:00:00");
        sport(1, 3000, 2700, 150000, yesterday + " 07:00:00");
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 70, 0, 1, UID, MAC);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 80, 0, 1, UID, MAC);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 120, 80, 4, UID, MAC);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 130, 85, 4, UID, MAC);

        Activity steps = page(1);
        String km = steps.getString(R.string.distance_unit_km);
        // Page 1 sums today's type-0 records: 500 + 700 = 1200 steps, 20000 + 28000 = 48000 shown
        // as 48.0 kcal, and 400 + 560 = 960 shown as 0.96 km.
        assertEquals("1200 steps\n48.0 kcal\n0.96 " + km, summary(steps));
        assertEquals(2, records(steps));
        // recordTime is static, so it holds the day of whichever page was shown last.
        assertEquals(today, MainHistoryActivity.recordTime);
        steps.findViewById(R.id.tvHistoryPrev).performClick();
        // Prev moves to yesterday's single type-0 record: 9999 steps, 400000 shown as 400.0 kcal
        // and 8000 shown as 8.00 km.
        assertEquals("9999 steps\n400.0 kcal\n8.00 " + km, summary(steps));
        assertEquals(yesterday, MainHistoryActivity.recordTime);

        Activity sleep = page(2);
        // Of the four type-12 records the page lists three and totals 0:30, ten minutes per
        // record.
        assertEquals("Total sleep 0:30\nDeep 0:10\nLight 0:10\nAwake 0:10", summary(sleep));
        assertEquals(3, records(sleep));

        Activity heart = page(3);
        // The two heart records of 70 and 80 average to 75.
        assertEquals("Average 75 bpm\nHighest 80 bpm\nLowest 70 bpm", summary(heart));
        assertEquals(2, records(heart));

        Activity more = page(4);
        // Page 4 counts today's type-1 sport only: one record, with 50000 shown as 50.0 kcal;
        // yesterday's 150000 is left out.
        assertEquals("1 sports\n50.0 kcal", summary(more));
        assertEquals(more.getString(SportAttr.iaMainText[1]) + " 50.0 kcal 1000 steps",
                ((ListView) more.findViewById(R.id.lvHistoryRecords)).getAdapter().getItem(0));

        Activity running = page(5);
        // Page 5 with sport type 1 reports that same record along with its 0:10 duration.
        assertEquals("50.0 kcal\n1000 steps\n0:10 h:min", summary(running));

        Activity blood = page(6);
        // Blood pressure ranges print highest first: systolic 130 and 120, diastolic 85 and 80.
        assertEquals("Systolic 130~120 mmHg\nDiastolic 85~80 mmHg", summary(blood));
        assertEquals(2, records(blood));
        assertEquals("130~120", ((MainHistoryActivity) blood).BloodPressure_Max);

        // a tab replaces the page on screen
        blood.findViewById(R.id.step_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tab the content container holds only the new page, not both.
        assertEquals(1, ((ViewGroup) blood.findViewById(R.id.id_content)).getChildCount());
        // The step page's summary replaces the blood pressure one, with the same totals as page 1.
        assertEquals("1200 steps\n48.0 kcal\n0.96 " + km, summary(blood));
        assertEquals(blood.getString(R.string.today_step), ((TextView) blood.findViewById(R.id.history_title)).getText().toString());
    }

    @Test
    public void tappingABloodPressureColumnSelectsItAndShowsItsValues() {
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 125, 82, 4, UID, MAC);
        Activity blood = page(6);
        // insertHealthDataHistoryInfo takes no time, so the hour is read back from the first two
        // characters of the only record's list text.
        String hour = ((String) ((ListView) blood.findViewById(R.id.lvHistoryRecords)).getAdapter().getItem(0)).substring(0, 2);
        BloodPressureColumnarView chart = (BloodPressureColumnarView) ((ViewGroup) blood.findViewById(R.id.llHistoryChart)).getChildAt(0);
        // blwidh is read by reflection and used as the chart's side margin in pixels.
        int margin = ReflectionHelpers.getField(chart, "blwidh");
        // the middle of the hour's column: the chart has 49 widths, two per hour
        float x = margin + (chart.getWidth() - 2 * margin) / 49f * (2 * Integer.parseInt(hour) + 1.5f);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
        // The chart is drawn once onto a bitmap of its own size after the touch and before the
        // checks.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // touchPos holds the exact x of the tap.
        assertEquals(x, (float) ReflectionHelpers.getField(chart, "touchPos"), 0f);
        // With a single reading, both ends of each range equal it, and a line for the selected
        // hour follows.
        assertEquals("Systolic 125~125 mmHg\nDiastolic 82~82 mmHg\n" + hour + ":00 125/82 mmHg", summary(blood));
    }

    @Test
    public void aCalorieRowOpensPage5WithItsSportType() throws InterruptedException {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        sport(0, 9000, 7000, 300000, today + " 08:00:00");
        sport(2, 0, 3000, 90000, today + " 10:00:00");
        CalorieActivity calorie;
        // the load waits at the database until the screen is up, then its post waits on the UI
        // thread: until that runs, the list and its adapter agree
        synchronized (IBraceletplusSQLiteHelper.class) {
            calorie = Robolectric.buildActivity(CalorieActivity.class).setup().get();
        }
        ListView rows = (ListView) calorie.findViewById(R.id.lvCalorie);
        // Waits without idling until the load posts to the main looper; a looper that is no longer
        // idle has that post queued but not yet run.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Before the post runs, the ListView's count must still match its adapter's count.
        assertEquals(rows.getCount(), rows.getAdapter().getCount());
        // Now idles until both rows, from the type 0 and type 2 records, are loaded.
        for (int i = 0; i < 250 && rows.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Row 1 comes from the type 2 record, so the intent it starts carries sport type 2.
        shadowOf(rows).performItemClick(1);
        Intent intent = shadowOf(calorie).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra(MainFragment.MainFragment_SPORT_TYPE, 0));
        Activity cycling = Robolectric.buildActivity(MainHistoryActivity.class, intent).setup().get();
        assertEquals(cycling.getString(R.string.device_sport_mode_bicycle),
                ((TextView) cycling.findViewById(R.id.history_title)).getText().toString());
        // Page 5 for type 2 shows 90000 as 90.0 kcal, no steps and a 0:10 duration.
        assertEquals("90.0 kcal\n0 steps\n0:10 h:min", summary(cycling));
    }
}
