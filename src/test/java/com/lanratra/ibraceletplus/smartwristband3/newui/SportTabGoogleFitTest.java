package com.lanratra.ibraceletplus.smartwristband3.newui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.main.MainFragment;
import com.lanratra.ibraceletplus.smartwristband3.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The main screen's sport tab, the upload of a sync's records to Google Fit, the female reminder. */
@RunWith(RobolectricTestRunner.class)
public class SportTabGoogleFitTest {
    private BandStandIn band;
    private MainActivity main;

    @Before
    public void setUp() {
        // The recorded inserts are held statically, so they are cleared before each test to keep
        // the count of seven exact.
        Fitness.HistoryApi.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        band = BandStandIn.attach();
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", "20001");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartedServices.settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Each fix carries the current time on both the wall clock and the elapsed-realtime clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void theSportTabRecordsATrackAndItsHistoryButtonOpensTheSportsPage() {
        main.findViewById(R.id.sport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btGpsStart).performClick();
        assertEquals(main.getString(R.string.gps_waiting), text(R.id.tvGpsState));

        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(at(25.05, 121.53));
        // Two seconds pass between the fixes. The second fix is 0.01° of latitude further north,
        // about 1.11 km, which the distance label shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locations).simulateLocation(at(25.06, 121.53));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Position 25.06000, 121.53000", text(R.id.tvGpsState));
        assertEquals("1.11 km", text(R.id.tvGpsDistance));
        // The first fix is kept as "latitude" in running data, while the state label shows the
        // latest position to five decimals.
        assertEquals("25.05", IBraceletplusSQLiteHelper.getRunningData(null, "latitude", ""));

        // Drains every activity that starting the track opened, so the next pop is the one started
        // by the history button.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened
        }
        main.findViewById(R.id.share_layout).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(MainHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The history screen is expected to open with 4 under the MainFragment_MORE_LAYOUT extra.
        assertEquals(4, history.getIntExtra(MainFragment.MainFragment_MORE_LAYOUT, 0));
    }

    @Test
    public void aSyncsRecordsGoToGoogleFitAndAreMarkedUploaded() throws InterruptedException {
        long now = System.currentTimeMillis() / 1000;
        // Times are in seconds, set an hour back from now. The test expects 500 steps with
        // distance 225 and heart rate 70 from the first record, and 300 steps with distance 135
        // from the second.
        band.addRecord(now - 3600, 0, 500, 400, 20000, 70);
        band.addRecord(now - 3540, 0, 300, 240, 12000, 0);
        // sleep records: their step column holds the sleep level, no steps
        band.addRecord(now - 7200, 12, 1, 0, 0, 0);
        band.addRecord(now - 7140, 12, 2, 0, 0, 0);
        // addMethod and then removeMethod are the only trigger this test uses for the sync and its
        // upload.
        main.addMethod();
        main.removeMethod();
        StartedServices.settle();
        // The upload finishes off the main looper, so the test polls up to 250 × 20 ms = 5 s until
        // seven data sets have arrived.
        for (int i = 0; i < 250 && Fitness.HistoryApi.getInsertedDataSets().size() < 7; i++) {
            Thread.sleep(20);
        }

        // Once the sets are in, no record of this user and band is left marked as not uploaded.
        assertEquals(0, IBraceletplusSQLiteHelper.getNoUploadDataToGoogleFit("20001", main.getMacid()).size());
        StringBuilder points = new StringBuilder();
        List<DataSet> sets = Fitness.HistoryApi.getInsertedDataSets();
        for (DataSet set : sets) {
            for (DataPoint point : set.getDataPoints()) {
                // Each point is written as its data type's first field name and value, so the
                // checks below match name=value pairs in a single string.
                Field field = set.getDataType().getFields().get(0);
                points.append(field.getName()).append('=').append(point.getValue(field).asFloat()).append(' ');
            }
        }
        assertEquals(7, sets.size());
        String all = points.toString();
        // Both distances work out to 0.45 per step: 225/500 and 135/300.
        for (String expected : new String[] {"bpm=70.0", "steps=500.0", "steps=300.0", "distance=225.0", "distance=135.0"}) {
            // The whole string is used as the failure message, so a miss shows every uploaded
            // point.
            assertEquals(all, true, all.contains(expected));
        }
    }

    @Test
    public void theFemaleReminderEntriesOpenItsCalendarWhichStoresTheState() {
        IBraceletplusSQLiteHelper.addRunningData(null, "Enable_female_remider", "true");
        // the band's version and functions are known from the first start on
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second MainActivity is built after the flag is stored. Both the tab entry and the
        // main-screen row must then be visible.
        assertEquals(View.VISIBLE, again.findViewById(R.id.llFemale).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.main_female_reminder_layout).getVisibility());
        while (shadowOf(again).getNextStartedActivity() != null) {
            // what the start opened
        }
        again.findViewById(R.id.main_female_reminder_layout).performClick();
        Intent intent = shadowOf(again).getNextStartedActivity();
        FemaleReminderCalendarActivity calendar = Robolectric.buildActivity(FemaleReminderCalendarActivity.class, intent)
                .setup().get();
        calendar.findViewById(R.id.rbPregnancy).performClick();
        // Choosing pregnancy stores state "3" in running data immediately, with no separate save
        // step.
        assertEquals("3", IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_State", ""));
    }
}
