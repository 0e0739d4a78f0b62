/*
 * Drives the weight detail screen under Robolectric against the app's SQLite helper. setUp seeds a
 * user, a height and one weight from a day ago under record type 20, and each test then opens the
 * screen with a chosen distance unit and adds or deletes entries through its dialogs. Results are
 * read in three ways: from the stored rows, from the running-data value under "Weight", and from
 * the labels that the trend graph fills in only when it is drawn. So shown() must be called after
 * every change before those labels are read.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Issue 11: the weight screen as the weight card opens it (for result 20). */
@RunWith(RobolectricTestRunner.class)
public class WeightDetialActivityTest {

    @Before
    public void setUp() {
        // The user id "11" and record type 20 are what stored() queries, so the seeded row and any
        // added rows are counted together.
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", "11");
        IBraceletplusSQLiteHelper.addRunningData(null, "Height", "180");
        // The seeded 80 kg sits one day (86400000 ms) back, so a weight added during the test
        // becomes the newest bar.
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, 80f, 0f,
                System.currentTimeMillis() - 86400000L, 20, "11");
    }

    private static WeightDetialActivity open(String unit) {
        // The unit is read when the screen is created, so it must be stored before buildActivity.
        // "0" gives kilograms and "1" gives pounds, as the two tests show.
        IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", unit);
        return Robolectric.buildActivity(WeightDetialActivity.class, new Intent()).setup().get();
    }

    /** Draws the trend, which reports the bar in its centre (the newest) to the screen. */
    private static String shown(Activity screen) {
        View graph = screen.findViewById(R.id.weighttrendbargraph);
        // Drawing into an offscreen bitmap of the graph's laid-out size makes it push the centre
        // bar's values into the three labels read next.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        return text(screen, R.id.tv_cureent_weight) + " " + text(screen, R.id.tv_compare_last_value) + " "
                + text(screen, R.id.tv_bmi);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void add(Activity screen, String input) {
        screen.findViewById(R.id.tv_addWeight).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_weight_input)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button, so the store and the
        // labels are updated before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<Bar> stored() {
        return IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, "11");
    }

    @Test
    public void addingAndDeletingAWeightUpdatesTheListTheTrendAndTheBmi() {
        WeightDetialActivity screen = open("0");
        // With 180 cm stored, the BMI is 80 / 1.8² = 24.69. With only one entry there is nothing
        // to compare against, which is shown as --.
        assertEquals("80.0 -- 24.69", shown(screen));

        // A comma decimal separator is accepted: the assertions below expect 72.5.
        add(screen, "72,5");

        assertEquals(2, stored().size());
        assertEquals("72.5", IBraceletplusSQLiteHelper.getRunningData(null, "Weight", ""));
        // 72.5 / 3.24 gives 22.38, and the difference from the previous 80.0 is 7.5.
        assertEquals("72.5 7.5 22.38", shown(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        screen.findViewById(R.id.iv_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.action_delete), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the newest entry is deleted, only the seeded 80 kg row remains, and it becomes the
        // running "Weight" value again.
        assertEquals(80f, stored().get(0).getValue(), 0f);
        assertEquals(1, stored().size());
        assertEquals("80.0", IBraceletplusSQLiteHelper.getRunningData(null, "Weight", ""));
        assertEquals("80.0", shown(screen).split(" ")[0]);
    }

    @Test
    public void poundsAreRangeCheckedAsTypedAndStoredInKilograms() {
        WeightDetialActivity screen = open("1");

        // 600 is range-checked as typed, in pounds, and rejected with the pound-specific tip
        // toast, so nothing is stored.
        add(screen, "600");
        assertEquals(screen.getString(R.string.weight_add_tip_lb), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());

        add(screen, "154");
        // get(0) is the entry just added: 154 lb stored as about 154 × 0.4536 ≈ 69.85 kg. The
        // screen converts it back and shows 154.0 with the pound unit label.
        assertEquals(69.85f, stored().get(0).getValue(), 0.01f);
        assertEquals("154.0", shown(screen).split(" ")[0]);
        assertEquals(screen.getString(R.string.weight_unit_lb), text(screen, R.id.tv_cureent_weight_unit));
    }
}
