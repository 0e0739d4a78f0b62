/*
 * Tests the database helper's rules through its static methods, passing null as the first
 * argument, the way the screens call it. The running-data tests cover the key-value store with
 * defaults. The other tests cover device binding, sport history filtered by time window and type,
 * weight history order and deletion, per-day heart statistics, and two separate upload flags on
 * sport records. Each test starts from an empty database and writes its own rows.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband3.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband3.bean.heartMaxMinItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** The rules of the app's database, called as the screens call it (static, null helper). */
@RunWith(RobolectricTestRunner.class)
public class IBraceletplusSQLiteHelperTest {

    /**
     * A fixed user and band, so every query finds the rows these tests write.
     */
    private static final String UID = "1001";
    private static final String MAC = "AABBCCDDEEFF";

    /**
     * Only the type, the step count and the time vary. All other sport columns are the same for
     * every record.
     */
    private static void addRecord(int type, int step, String time) {
        IBraceletplusSQLiteHelper.addSportHistoryData(null, UID, MAC, step, 10, 2000, 0, "+0000", 0L, type, 600,
                time);
    }

    @Test
    public void runningDataGivesTheDefaultUntilWrittenThenTheLastValue() {
        // Returns the default while the key is unset. After two writes, only the last value is
        // read back.
        assertEquals("60", IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60"));
        IBraceletplusSQLiteHelper.addRunningData(null, "Weight", "70");
        IBraceletplusSQLiteHelper.addRunningData(null, "Weight", "72.5");
        assertEquals("72.5", IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60"));
    }

    @Test
    public void bindingReplacesTheBoundBandAndUnbindingLeavesNone() {
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, "Band A", "AA:AA:AA:AA:AA:AA", "power watch");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, "Band B", "BB:BB:BB:BB:BB:BB", "power watch");
        // The second insert replaces the first, so only the newest band is bound.
        assertEquals("BB:BB:BB:BB:BB:BB", IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertEquals(1, IBraceletplusSQLiteHelper.getBindedDevices(null).getAllItems().size());

        // After the delete, getBleDeviceInfo still returns an object, but its address and name are
        // null.
        IBraceletplusSQLiteHelper.deleteDeviceInfoData(null, "");
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceName());
    }

    @Test
    public void sportHistoryIsReadByTimeWindowAndTypes() {
        addRecord(0, 500, "2024-05-01 08:00:00");
        addRecord(1, 900, "2024-05-01 08:00:00");
        addRecord(12, 2, "2024-05-01 23:00:00");
        addRecord(0, 700, "2024-05-02 08:00:00");

        HashMap<?, ?> all = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", UID, MAC, new int[0],
                "2024-05-01", "2024-05-02").getAlHistoryItem();
        // An empty type array applies no type filter. These four records yield three entries in
        // the map this window returns.
        assertEquals(3, all.size());
        assertEquals(2, IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", UID, MAC,
                new int[] {0, 1}, "2024-05-01", "2024-05-02").getAlHistoryItem().size());
        // A window from 18:00 one day to 17:59:59 the next, with type 12, finds only the 23:00
        // record, keyed by its time.
        HashMap<String, ?> sleep = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", UID, MAC, 12,
                "2024-05-01 18:00:00", "2024-05-02 17:59:59").getAlHistoryItem();
        assertEquals("[2024-05-01 23:00:00]", sleep.keySet().toString());
        // For 2024-05-01 and type 0, the lookup by date returns the 500-step record.
        assertEquals(500, IBraceletplusSQLiteHelper.getSportHistoryByDate(null, UID, MAC, "2024-05-01", 0)
                .getStep());
    }

    @Test
    public void weightHistoryIsNewestFirst() {
        long day = 86400000L;
        // The weights are inserted out of time order (2, 1, 3 days), so the read order has to come
        // from the timestamp.
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, 71f, 0f, 2 * day, 20, UID);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, 73f, 0f, 1 * day, 20, UID);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, 70f, 0f, 3 * day, 20, UID);

        ArrayList<Bar> bars = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, UID);
        // The newest timestamp comes first: 70 at 3 days, then 71, then 73.
        assertEquals(70f, bars.get(0).getValue(), 0f);
        assertEquals(71f, bars.get(1).getValue(), 0f);
        assertEquals(73f, bars.get(2).getValue(), 0f);

        // Deleting by the first bar's id removes 70, so 71 moves to the front.
        IBraceletplusSQLiteHelper.deleteWeightDataHistoryInfos(null, bars.get(0).getId(), 20, UID);
        assertEquals(71f, IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, UID).get(0).getValue(), 0f);
    }

    @Test
    public void dayStatisticsAreTheAverageMinimumAndMaximumOfThatDayAndType() {
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 60, 0, 1, UID, MAC);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 80, 0, 1, UID, MAC);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 91, 0, 1, UID, MAC);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 130, 85, 4, UID, MAC);
        // The rows are found in today's window, which shows the inserts are stamped with the
        // current time.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        heartMaxMinItem heart = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, UID, MAC,
                today + " 00:00:00", today + " 23:59:59");
        // For type 1, (60 + 80 + 91) / 3 = 77. The row of type 4 does not affect the average,
        // minimum or maximum.
        assertEquals(77, heart.average);
        assertEquals(60, heart.min);
        assertEquals(91, heart.max);
        // A day with no rows gives an average of 0.
        assertEquals(0, IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, UID, MAC,
                "2000-01-01 00:00:00", "2000-01-01 23:59:59").average);
    }

    @Test
    public void uploadFlagsToServerAndGoogleFitAreSeparateAndSurviveAnUpdate() {
        addRecord(0, 500, "2024-05-01 08:00:00");
        addRecord(0, 600, "2024-05-01 08:10:00");
        ArrayList<UploadSport> pending = IBraceletplusSQLiteHelper.getNoUploadData(UID, MAC);
        assertEquals(2, pending.size());
        // The pending list is oldest first, and the add date is cut to minutes.
        assertEquals("2024-05-01 08:00", pending.get(0).getAdddate());

        IBraceletplusSQLiteHelper.updateSportHistoryId(null, "sport_history", pending.get(0).getId(), 1);
        // Writing the 08:00 record again changes its step count but keeps its server flag, so one
        // record stays pending for the server.
        addRecord(0, 550, "2024-05-01 08:00:00");
        assertEquals(1, IBraceletplusSQLiteHelper.getNoUploadData(UID, MAC).size());
        // The Google Fit flag is separate, so both records are still pending there.
        assertEquals(2, IBraceletplusSQLiteHelper.getNoUploadDataToGoogleFit(UID, MAC).size());

        IBraceletplusSQLiteHelper.updateSportHistoryGoogleFitById(null, "sport_history", pending.get(1).getId(), 1);
        // After the 08:10 record is marked for Google Fit, the remaining one is the 08:00 record
        // with its rewritten 550 steps.
        assertEquals(550, IBraceletplusSQLiteHelper.getNoUploadDataToGoogleFit(UID, MAC).get(0).getStep());
    }
}
