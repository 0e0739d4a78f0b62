/*
 * Runs the sport moments tab of MainActivity against MemberServer, with members registered, logged
 * in and given step data through direct orders to the server. The default time zone is set to
 * UTC-12 before each test and restored after, and uploaded records are dated in that zone. A test
 * stores the login token and username as running values, builds MainActivity, waits for memberid,
 * then opens the tab. Lists fill from requests on other threads, so every check polls the main
 * looper first. The tests cover following, ranking, likes, yesterday's board, an unknown code and
 * an expired token.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.newui.AddSportMomentFriendActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.CaptureActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.FriendDataActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SportMomentsFragmentTest {
    /**
     * Captured at construction, before the Before method changes the zone, so After can restore
     * it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() {
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12")); // UTC-12: its day starts twelve hours after UTC's
        MemberServer.start();
    }

    @After
    public void stopServer() {
        MemberServer.stop();
        TimeZone.setDefault(zone);
    }

    /** Registers and logs in a member who uploads steps for today and yesterday; returns the login body. */
    private static JSONObject member(String name, int today, int yesterday) throws Exception {
        // The login answer carries the tid token and the memberid that later steps use.
        MemberServer.order("register", new JSONObject().put("username", name).put("pwd", "secret1"));
        JSONObject login = MemberServer.order("login", new JSONObject().put("username", name).put("pwd", "secret1"));
        // Formats in the default zone, which Before set to UTC-12, so today and yesterday are that
        // zone's days.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long now = System.currentTimeMillis();
        JSONArray records = new JSONArray()
                .put(new JSONObject().put("id", "1").put("mac_id", "M").put("timestamp", "1").put("step", today)
                        .put("datetime", day.format(new Date(now)) + "T08:00:00"))
                .put(new JSONObject().put("id", "2").put("mac_id", "M").put("timestamp", "2").put("step", yesterday)
                        .put("datetime", day.format(new Date(now - 86400000L)) + "T08:00:00"));
        // The tid from login authorises uploading the two records: today's steps and yesterday's,
        // both at 08:00.
        MemberServer.order("fitness_upload", new JSONObject().put("tid", login.getString("tid")).put("data_type", "fitness").put("datalist", records));
        return login;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Runs up to 500 rounds of 20 ms, about ten seconds, and ends quietly on timeout, leaving
        // the caller's assertion to fail.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Ann logs in and opens the sport moments tab. */
    private static MainActivity openTab(JSONObject ann) throws Exception {
        IBraceletplusSQLiteHelper.addRunningData(null, "passport", ann.getString("tid"));
        IBraceletplusSQLiteHelper.addRunningData(null, "username", "ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartedServices.settle();
        // Waits until memberid has been stored before the tab is opened.
        await(() -> IBraceletplusSQLiteHelper.getRunningData(null, "memberid", "").length() > 0);
        main.findViewById(R.id.sport_moments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears intents started during setup, so each later getNextStartedActivity returns one
        // the test caused.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The rows' values of the keys, a row's values joined by blanks and the rows by commas. */
    private static String rows(ListView list, String... keys) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (String key : keys) {
                // A blank goes before every value except the very first, so a blank also follows
                // each comma: the keys rank, name and step over two rows give 1 bob 8000, 2 ann
                // 3000.
                text.append(text.length() == 0 ? "" : " ").append(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
            }
            text.append(i + 1 < list.getAdapter().getCount() ? "," : "");
        }
        return text.toString();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void friendsRankedByTodaysStepsAfterFollowingByIdLikesAndTheBoardOfYesterday() throws Exception {
        JSONObject ann = member("ann", 3000, 5000);
        JSONObject bob = member("bob", 8000, 2000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 6 PNG is stored as bob's picture; its width of 8 is checked once the icon loads.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        MemberServer.putPicture("bob", png.toByteArray());
        final MainActivity main = openTab(ann);
        final ListView friends = (ListView) main.findViewById(R.id.listView_friends);
        await(() -> friends.getAdapter() != null);
        // Before anyone is followed, the list holds one row.
        assertEquals(1, friends.getAdapter().getCount());

        main.findViewById(R.id.llscan_qrcode).performClick();
        popup().findViewById(R.id.tvsearch_id).performClick();
        Intent toAdd = shadowOf(main).getNextStartedActivity();
        assertEquals(AddSportMomentFriendActivity.class.getName(), toAdd.getComponent().getClassName());
        final Activity add = Robolectric.buildActivity(AddSportMomentFriendActivity.class, toAdd).setup().get();
        ((EditText) add.findViewById(R.id.etFriendId)).setText(bob.getString("memberid"));
        // Following by bob's memberid finishes the add screen, and handing its result to main
        // reloads the friends list.
        add.findViewById(R.id.tvFollow).performClick();
        await(add::isFinishing);
        shadowOf(main).receiveResult(toAdd, Activity.RESULT_OK, null);
        await(() -> friends.getAdapter().getCount() == 2);
        // Rows are ranked by today's steps: bob's 8000 above ann's 3000.
        assertEquals("1 bob 8000, 2 ann 3000", rows(friends, "tvFriendRank", "tvTitle", "tvFriendStep"));
        // The icon loads separately; until it arrives, the row's ivIcon value is not a Bitmap.
        await(() -> ((Map<?, ?>) friends.getAdapter().getItem(0)).get("ivIcon") instanceof Bitmap);
        ImageView bobsIcon = friends.getAdapter().getView(0, null, friends).findViewById(R.id.ivIcon);
        assertEquals(8, ((BitmapDrawable) bobsIcon.getDrawable()).getBitmap().getWidth());
        // Ann's own step count, rank 2 and zero likes are shown above the list.
        assertEquals("3000 Rank: 2 Likes: 0", text(main, R.id.step_text) + " " + text(main, R.id.user_rank_tx) + " "
                + text(main, R.id.user_agree_tx));

        // bob's row opens his page; a like there stays on his row when the ranking reloads
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        Intent toBob = shadowOf(main).getNextStartedActivity();
        assertEquals(bob.getString("memberid") + " bob", toBob.getStringExtra("memberid") + " " + toBob.getStringExtra("username"));
        final Activity page = Robolectric.buildActivity(FriendDataActivity.class, toBob).setup().get();
        await(() -> page.findViewById(R.id.tvFriendLike).isEnabled());
        page.findViewById(R.id.tvFriendLike).performClick();
        // A like on bob's page sets RESULT_OK, and that result is then handed to main to reload
        // the ranking.
        await(() -> shadowOf(page).getResultCode() == Activity.RESULT_OK);
        // The old adapter is kept so the wait can tell when a new one replaces it.
        final Object before = friends.getAdapter();
        shadowOf(main).receiveResult(toBob, Activity.RESULT_OK, null);
        await(() -> friends.getAdapter() != before);
        // After the reload bob's row has one like and like enable value 0, while ann's row has
        // none and value 1.
        assertEquals("1 0, 0 1", rows(friends, "tvFriendAgree", "tvAgreeEnable"));

        main.findViewById(R.id.global_rank_text).performClick();
        final ListView board = (ListView) main.findViewById(R.id.listView_boundlist);
        // The global rank list shows yesterday's board, where ann's 5000 tops bob's 2000.
        await(() -> board.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, board.getVisibility());
        assertEquals("1 ann 5000, 2 bob 2000", rows(board, "rank", "username", "sum_step"));
        // Ann's own rank on that board.
        assertEquals("Rank: 1", text(main, R.id.user_bound_tx));
    }

    @Test
    public void anUnknownCodeIsNotFollowedAndAnExpiredTokenLeadsToTheLogin() throws Exception {
        final MainActivity main = openTab(member("ann", 3000, 5000));
        await(() -> ((ListView) main.findViewById(R.id.listView_friends)).getAdapter() != null);
        main.findViewById(R.id.llscan_qrcode).performClick();
        popup().findViewById(R.id.tvFriendCamera).performClick();
        Intent toCapture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), toCapture.getComponent().getClassName());
        // A scanned code of 99999 matches no member, so the follow fails with a toast.
        shadowOf(main).receiveResult(toCapture, Activity.RESULT_OK, new Intent().putExtra("qrcode", "99999"));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.sport_moments_follow_error), ShadowToast.getTextOfLatestToast());

        // Expiring tokens, then switching to the main tab and back, makes the tab send its
        // requests with a dead token.
        MemberServer.expireTokens();
        main.findViewById(R.id.main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.sport_moments).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is shown as the error_41004 text in a dialog.
        assertEquals(main.getString(R.string.error_41004), shadowOf(dialog).getMessage().toString());
        final ListView placeholder = (ListView) main.findViewById(R.id.listView_friends);
        await(() -> placeholder.getAdapter() != null);
        // The list still gets a placeholder row, and tapping it opens FriendDataActivity even
        // while the dialog is up.
        placeholder.performItemClick(placeholder.getAdapter().getView(0, null, placeholder), 0, 0);
        assertEquals(FriendDataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The dialog's neutral button starts the login screen and finishes main.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
