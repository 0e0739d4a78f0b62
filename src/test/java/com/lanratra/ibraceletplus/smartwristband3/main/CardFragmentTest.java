/*
 * Robolectric tests of MainActivity's home tab, run against BandStandIn and MemberServer. They
 * cover the step card, a sync storing band records into the cards and the health screen, a dragged
 * card order surviving a restart, the calorie list, and uploading and downloading records. setUp
 * starts the server, attaches the band and registers it as the device before any activity starts,
 * and tearDown stops the server. start, sync and logIn drive the app, while home, text and tile
 * read the fragment currently in R.id.id_content. await polls while letting StartedServices run
 * their pending work.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportInfo;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.stub.BandStandIn;
import com.lanratra.ibraceletplus.smartwristband3.stub.MemberServer;
import com.lanratra.ibraceletplus.smartwristband3.stub.StartedServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The home tab (MainActivity's CardFragment) with the band and the member server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest {
    /**
     * The device key that the stored and downloaded records are looked up by.
     */
    private static final String MAC = "C80F10AABBCC";
    private BandStandIn band;
    private ActivityController<MainActivity> controller;
    /**
     * Local midnight today in Unix seconds. Record timestamps are offsets from it, so they fall
     * within today, and integer division drops the leftover milliseconds.
     */
    private long midnight;

    @Before
    public void setUp() {
        MemberServer.start();
        band = BandStandIn.attach();
        // The band must be registered before MainActivity starts, or the home tab has no device to
        // read from or sync.
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, band.name, band.address, "power watch");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        midnight = day.getTimeInMillis() / 1000;
    }

    @After
    public void tearDown() {
        MemberServer.stop();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the services MainActivity started finish their queued work before the test reads
        // any view.
        StartedServices.settle();
        return controller.get();
    }

    private View home() {
        // Looked up on every call, so after a restart it reads the new fragment rather than a
        // destroyed one.
        return controller.get().getFragmentManager().findFragmentById(R.id.id_content).getView();
    }

    private String text(int id) {
        return ((TextView) home().findViewById(id)).getText().toString();
    }

    private Object tile(int position, String key) {
        // Each card tile's adapter item is a HashMap keyed by view names such as "tvTitle",
        // "tvData" and "mode".
        return ((HashMap<?, ?>) ((GridView) home().findViewById(R.id.gvCard)).getAdapter().getItem(position)).get(key);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 rounds of 20 ms, about 6 seconds, settling services each round. The
        // final assert turns a timeout into a test failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            StartedServices.settle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The user comes back to the home tab: the auto sync starts, with its screen. */
    private SyncDataActivity sync() {
        // Resuming the activity is what triggers the auto sync. Robolectric only records the
        // intent it starts, so the test builds SyncDataActivity from it.
        controller.pause().resume();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SyncDataActivity.class.getName(), next.getComponent().getClassName());
        SyncDataActivity screen = Robolectric.buildActivity(SyncDataActivity.class, next).setup().get();
        StartedServices.settle();
        return screen;
    }

    /** A registered user logged in on Wi-Fi; gives the token. */
    private static String logIn() throws Exception {
        JSONObject account = new JSONObject().put("username", "ann").put("pwd", "secret1");
        MemberServer.order("register", account);
        // The account is registered first so that login succeeds. Its "tid" and "uid" are stored
        // as the "passport" and "userid" running data the app reads.
        JSONObject login = MemberServer.order("login", account);
        IBraceletplusSQLiteHelper.addRunningData(null, "passport", login.getString("tid"));
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", login.getString("uid"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made active so that the app's network paths go ahead.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return login.getString("tid");
    }

    @Test
    public void aStepCountTheBandReportsShowsOnTheStepCard() {
        MainActivity main = start();
        // The second and third arguments are shown divided by 1000: 150000 as 150.0 and 3000 as
        // 3.0.
        band.setSteps(4321, 3000, 150000);
        StartedServices.settle();

        assertEquals(main.getString(R.string.customize_ui_step), text(R.id.tvTitle));
        assertEquals("4321", text(R.id.tvValue));
        assertEquals("150.0", text(R.id.tvValue21));
        assertEquals("3.0", text(R.id.tvValue22));
    }

    @Test
    public void aSyncStoresTheBandsRecordsAndTheCardsShowThem() {
        // Five records in all, which the sync should store as five not-yet-uploaded rows. The
        // three mode-12 records are one minute apart, and tile 0 later reads "00:03".
        band.addRecord(midnight + 60, 12, 0, 0, 0, 0);
        band.addRecord(midnight + 120, 12, 1, 0, 0, 0);
        band.addRecord(midnight + 180, 12, 2, 0, 0, 0);
        band.addRecord(midnight + 3600, 0, 800, 600, 20000, 90);
        band.addRecord(midnight + 7200, 1, 1500, 1800, 50000, 130);
        // The two indices 85 and 70 appear on tile 5. The percentages pair values with targets: 60
        // of target 150 gives 40, and 25 of target 50 gives 50.
        band.health = new int[] {85, 70, 60, 150, 25, 50};
        MainActivity main = start();
        SyncDataActivity screen = sync();

        // A finishing screen with full progress shows the sync ran to the end.
        assertTrue(screen.isFinishing());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pbSyncState)).getProgress());
        // An empty user id is used because no one is logged in for this test.
        assertEquals(5, IBraceletplusSQLiteHelper.getNoUploadData("", MAC).size());
        assertEquals(main.getString(R.string.customize_ui_step), text(R.id.tvTitle));
        assertEquals("00:03", tile(0, "tvData"));
        // 70.0 matches the two records' 20000 + 50000 divided by 1000.
        assertEquals("70.0", tile(2, "tvData"));
        // the band's health indices follow the sync: the health card, and its screen
        assertEquals(6, tile(5, "mode"));
        assertEquals("85 | 70", tile(5, "tvData"));
        ((GridView) home().findViewById(R.id.gvCard)).performItemClick(null, 5, 5);
        Intent next = shadowOf(main).getNextStartedActivity();
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class, next).setup().get();
        assertEquals("85", ((TextView) health.findViewById(R.id.tvIndexSport)).getText().toString());
        // the band's targets, stored with today's indices, reach the rings
        assertEquals("150", ((TextView) health.findViewById(R.id.tvTargetAll)).getText().toString());
        assertEquals("50", ((TextView) health.findViewById(R.id.tvTargetOxygen)).getText().toString());
        assertEquals(40, (int) ReflectionHelpers.getField(health.findViewById(R.id.cpvSportAll), "mPercent"));
        assertEquals(50, (int) ReflectionHelpers.getField(health.findViewById(R.id.cpvSportOxygen), "mPercent"));
    }

    private static void drag(View target, int action) {
        // DragEvent has no public constructor, so one is built reflectively with only mAction set.
        // The view's OnDragListener is taken from View's mListenerInfo and called directly.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
        listener.onDrag(target, event);
    }

    @Test
    public void aDragSwapsTwoCardsAndTheOrderSurvivesARestart() {
        MainActivity main = start();
        GridView grid = home().findViewById(R.id.gvCard);
        // A long click on tile 1 begins the drag. Entering and ending it over llData, the large
        // card, swaps the two, so the large card then shows weight.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        drag(home().findViewById(R.id.llData), DragEvent.ACTION_DRAG_ENTERED);
        drag(home().findViewById(R.id.llData), DragEvent.ACTION_DRAG_ENDED);
        assertEquals(main.getString(R.string.weight), text(R.id.tvTitle));
        // The activity is fully destroyed before start() builds a new one, so the swapped order
        // can only come from stored state.
        controller.pause().stop().destroy();

        start();
        assertEquals(main.getString(R.string.weight), text(R.id.tvTitle));
        assertEquals(main.getString(R.string.customize_ui_step), tile(1, "tvTitle"));
    }

    @Test
    public void theCalorieListSumsPerTypeAndSorts() throws Exception {
        // The day prefix keeps a trailing space so that a time can be appended.
        String day = new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(midnight * 1000);
        // Types 0, 1, 1 and 2 with 40000, 30000 + 20000 and 10000 sum to 40, 50 and 10. Sorted
        // largest first, the list reads types 1, 0, 2.
        IBraceletplusSQLiteHelper.addSportHistoryData(null, "", MAC, 100, 0, 40000, 0, "", 0, 0, 60, day + "08:00:00");
        IBraceletplusSQLiteHelper.addSportHistoryData(null, "", MAC, 200, 0, 30000, 0, "", 0, 1, 60, day + "09:00:00");
        IBraceletplusSQLiteHelper.addSportHistoryData(null, "", MAC, 200, 0, 20000, 0, "", 0, 1, 60, day + "10:00:00");
        IBraceletplusSQLiteHelper.addSportHistoryData(null, "", MAC, 50, 0, 10000, 0, "", 0, 2, 60, day + "11:00:00");
        MainActivity main = start();
        ((GridView) home().findViewById(R.id.gvCard)).performItemClick(null, 2, 2);
        CalorieActivity calories = Robolectric.buildActivity(CalorieActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = calories.findViewById(R.id.lvCalorie);
        // The list fills asynchronously, so the test waits for all three summed rows.
        await(() -> list.getAdapter().getCount() == 3);

        int[] types = {1, 0, 2};
        float[] totals = {50f, 40f, 10f};
        for (int i = 0; i < 3; i++) {
            SportInfo row = (SportInfo) list.getAdapter().getItem(i);
            assertEquals(types[i], row.getType());
            assertEquals(totals[i], row.getTotal(), 0.001f);
        }
    }

    @Test
    public void aSyncUploadsTheNewRecordsMarksThemAndTheServerHoldsThem() throws Exception {
        String tid = logIn();
        // Height is stored before the sync so that the profile upload carries 182.
        IBraceletplusSQLiteHelper.addRunningData(null, "Height", "182");
        band.addRecord(midnight + 3600, 0, 800, 600, 20000, 90);
        band.addRecord(midnight + 7200, 1, 1500, 1800, 50000, 130);
        start();
        sync();
        final String uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
        // An empty not-uploaded list for this user shows the records were sent and marked.
        await(() -> IBraceletplusSQLiteHelper.getNoUploadData(uid, MAC).isEmpty());

        JSONArray held = MemberServer.order("fitness_download", new JSONObject().put("tid", tid).put("data_type", "fitness")).getJSONArray("datalist");
        assertEquals(2, held.length());
        assertEquals(1500, held.getJSONObject(1).getInt("step"));
        final JSONObject me = new JSONObject().put("tid", tid);
        // Polled, because the profile reaches the server later than the records.
        await(() -> "182".equals(MemberServer.order("member_info", me).optJSONArray("userinfo").optJSONObject(0).optString("height")));
    }

    @Test
    public void startingTheAppDownloadsTheRecordsTheServerHolds() throws Exception {
        String tid = logIn();
        // The record is laid out the way the server returns it: timestamp in seconds as a string
        // and datetime without a zone.
        JSONObject record = new JSONObject().put("id", "7").put("mac_id", MAC).put("timestamp", String.valueOf(midnight + 60))
                .put("datetime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format((midnight + 60) * 1000))
                .put("step", 321).put("calories", 15000).put("mode", 1);
        MemberServer.order("fitness_upload", new JSONObject().put("tid", tid).put("data_type", "fitness").put("datalist", new JSONArray().put(record)));
        start();
        final String uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
        // Starting the app alone should fetch the record and store it locally as one not-uploaded
        // row.
        await(() -> IBraceletplusSQLiteHelper.getNoUploadData(uid, MAC).size() == 1);
        assertEquals(321, IBraceletplusSQLiteHelper.getNoUploadData(uid, MAC).get(0).getStep());
    }
}
