/*
 * Runs app-level start-up flows under Robolectric, with MemberServer started before each test and
 * stopped after it. launchSplash drives the launcher screen and reports which activity it opened
 * next. assertTab clicks a bottom tab and checks which fragment fills the content area. logIn
 * creates and logs in a member on the server and stores the token where the app reads it. The
 * await helper keeps the main looper running while background requests finish, so later assertions
 * see their results.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanratra.ibraceletplus.smartwristband3.fragment.GpsFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.PersonFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.SettingFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.SportMomentsFragment;
import com.lanratra.ibraceletplus.smartwristband3.main.CardFragment;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.WizardActivity;
import com.lanratra.ibraceletplus.smartwristband3.stub.MemberServer;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A fresh server per test keeps members and pictures from one test out of the next.
     */
    @Before
    public void setUp() {
        MemberServer.start();
    }

    @After
    public void tearDown() {
        MemberServer.stop();
    }

    /**
     * Starts the splash with a launcher intent and lets 1100 ms of main-looper time pass, so that
     * work the splash posts with a delay up to that long gets to run. It returns the class name of
     * the activity it started.
     */
    private static String launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunLandsOnLoginAndLaterRunsOnTheMainScreen() {
        // The second launch in the same test sees what the first left behind, so it goes to the
        // main screen instead of the login screen.
        assertEquals(LoginActivity.class.getName(), launchSplash());
        assertEquals(MainActivity.class.getName(), launchSplash());
    }

    @Test
    public void noBoundBandOpensTheWizardAndEachTabOpensItsFragment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during setup run. The test expects that, with no band bound, this
        // includes starting WizardActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertNotNull(wizard);
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());

        // The tabs are clicked in a fixed order, with main last, so each click must swap the
        // fragment shown before it.
        assertTab(main, R.id.sport, GpsFragment.class);
        assertTab(main, R.id.setting, SettingFragment.class);
        assertTab(main, R.id.person, PersonFragment.class);
        assertTab(main, R.id.sport_moments, SportMomentsFragment.class);
        assertTab(main, R.id.main, CardFragment.class);
    }

    private static void assertTab(MainActivity main, int tab, Class<? extends Fragment> expected) {
        main.findViewById(tab).performClick();
        // Idling lets the fragment transaction that the click queued commit before the container
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.id_content);
        assertEquals(expected, shown.getClass());
    }

    /** Registers and logs in a member on the server and in the app; gives the order body with the token. */
    private static JSONObject logIn(String name) throws Exception {
        // Registers and then logs in with the same password. The login reply's tid is the token
        // that later member_info orders must carry.
        MemberServer.order("register", new JSONObject().put("username", name).put("pwd", "secret1"));
        String tid = MemberServer.order("login", new JSONObject().put("username", name).put("pwd", "secret1")).getString("tid");
        // Storing the tid under "passport" is what lets the activities send requests as this
        // member.
        IBraceletplusSQLiteHelper.addRunningData(null, "passport", tid);
        // Returned as a ready request body, so callers can pass it straight to MemberServer.order.
        return new JSONObject().put("tid", tid);
    }

    /**
     * Gives up after 250 rounds of idle plus a 20 ms sleep, about 5 seconds. It returns without
     * failing, so the assertion that follows is what reports a timeout.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aNicknameSavedInTheProfileReachesTheMemberServer() throws Exception {
        JSONObject eve = logIn("eve");
        PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.etNickname)).setText("Evie");
        // Saving sends the profile on a background request. The server is polled until its member
        // info contains the new name.
        info.findViewById(R.id.tvPersonSave).performClick();
        await(() -> MemberServer.order("member_info", eve).toString().contains("Evie"));
        assertEquals("Evie", MemberServer.order("member_info", eve).getJSONArray("userinfo").getJSONObject(0).optString("name"));
    }

    @Test
    public void theHeaderShowsThePictureTheServerHolds() throws Exception {
        logIn("eve");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 6 PNG gives a width that the final check can tell apart from any default icon.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        MemberServer.putPicture("eve", png.toByteArray());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File saved = new File(SysUtils.createSDCardDir("/smartwristband3/imgs"), "headimg.jpg");
        // The main screen writes the fetched picture to this file. Waiting for the file ensures
        // the download has finished before the icon is read.
        await(saved::exists);
        // A width of 8 shows that the header shows the picture stored on the server.
        assertEquals(8, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.civUserIcon)).getDrawable()).getBitmap().getWidth());
    }
}
