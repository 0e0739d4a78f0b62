/*
 * Drives the login and register screens through Robolectric against the MemberServer stub, which
 * is started before and stopped after every test. A test taps views, then polls the main looper
 * while the requests finish on their own threads. It then checks toasts, started intents and the
 * running values that IBraceletplusSQLiteHelper stores. In the first test the registration has to
 * finish before the login half, because the login only succeeds for the account that was just
 * registered.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.stub.MemberServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() {
        MemberServer.start();
    }

    @After
    public void stopServer() {
        MemberServer.stop();
    }

    /** Runs the main looper until the condition holds: the requests run on their own threads. */
    private static void await(Activity activity, boolean finishing) throws InterruptedException {
        // Gives up after 250 rounds of 20 ms, about five seconds, without failing, so the caller's
        // next assertion is what reports a timeout. Idling and sleeping in turn lets worker
        // threads post their results, and the next idle delivers them.
        for (int i = 0; i < 250 && activity.isFinishing() != finishing; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until a toast shows. */
    private static void awaitToast() throws InterruptedException {
        // Uses the same five-second cap. A toast left by an earlier step ends the wait at once, so
        // callers reset ShadowToast first when that matters.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers ann@mail.org with the password secret1. */
    private static void register(RegisterActivity register) {
        type(register, R.id.etName, "ann@mail.org");
        type(register, R.id.etPassword, "secret1");
        type(register, R.id.etPassword2, "secret1");
        // The click only starts the request; callers then wait for the screen to finish or for a
        // toast.
        register.findViewById(R.id.llRegister).performClick();
    }

    @Test
    public void aRegisteredAccountLogsInWithItsPasswordOnly() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvRegister).performClick();
        // The register link is checked by the intent it starts, and that same intent builds the
        // register screen, as the app would.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        register(register);
        // The register screen finishing is the sign that the registration succeeded.
        await(register, true);
        assertTrue(register.isFinishing());
        // Clears any toast left by registration, so the next awaitToast waits for the login's own
        // toast instead of returning at once.
        ShadowToast.reset();

        type(login, R.id.etName, "ann@mail.org");
        type(login, R.id.etPassword, "wrong12");
        login.findViewById(R.id.llLogin).performClick();
        awaitToast();
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        // A failed login leaves no passport token stored.
        assertEquals("", IBraceletplusSQLiteHelper.getRunningData(null, "passport", ""));

        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.llLogin).performClick();
        // A successful login finishes the screen, having stored passport, userid and username and
        // started MainActivity.
        await(login, true);
        assertTrue(IBraceletplusSQLiteHelper.getRunningData(null, "passport", "").length() > 0);
        assertTrue(IBraceletplusSQLiteHelper.getRunningData(null, "userid", "").length() > 0);
        assertEquals("ann@mail.org", IBraceletplusSQLiteHelper.getRunningData(null, "username", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRegistrationTheServerDoesNotAnswerSaysItFailed() throws Exception {
        // With the server down the request gets no answer, and the register screen shows the 499
        // error text.
        MemberServer.stop();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register(register);
        awaitToast();
        assertEquals(register.getString(R.string.app_register_error_499), ShadowToast.getTextOfLatestToast());
    }
}
