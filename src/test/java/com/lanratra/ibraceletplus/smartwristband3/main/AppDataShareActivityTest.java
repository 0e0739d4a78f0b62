/*
 * Robolectric tests that launch AppDataShareActivity with the two extra layouts its callers use.
 * They check the title, date and figures text it renders, then check that tapping share sends that
 * same figures text. open builds the screen from an Intent, and text reads a TextView's string by
 * id.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataShareActivityTest {

    private AppDataShareActivity open(Intent intent) {
        // setup() drives create, start and resume, so the views are filled in before any assertion
        // reads them.
        return Robolectric.buildActivity(AppDataShareActivity.class, intent).setup().get();
    }

    private static String text(AppDataShareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFiguresOfBothCallersAndSharesThem() {
        // MainHistoryActivity and CardFragment: an int type and flat extras
        AppDataShareActivity steps = open(new Intent().putExtra("type", 0).putExtra("date", "2026-12-15")
                .putExtra("step", "8042").putExtra("calorie", "301.5").putExtra("distance", "5.61").putExtra("unit", "km"));
        assertEquals("Steps", text(steps, R.id.tvShareTitle));
        assertEquals("2026-12-15", text(steps, R.id.tvShareDate));
        // The figures are joined by newlines in the order steps, calories, distance, unit, and
        // each string extra is shown exactly as passed.
        assertEquals("Steps: 8042\nCalories (kcal): 301.5\nDistance: 5.61\nUnit: km", text(steps, R.id.tvShareFigures));

        // MainActivity: a String type and a bundle, sleep in minutes
        Bundle bundle = new Bundle();
        bundle.putString("time", "2026-12-14");
        bundle.putInt("totalSleeps", 470);
        bundle.putInt("deepSleeps", 120);
        bundle.putInt("lightSleeps", 300);
        bundle.putInt("awakeSleeps", 50);
        AppDataShareActivity sleep = open(new Intent().putExtra("type", "sleep").putExtra("bundle", bundle));
        assertEquals("Sleep", text(sleep, R.id.tvShareTitle));
        assertEquals("2026-12-14", text(sleep, R.id.tvShareDate));
        // Sleep minutes are shown as h:mm. For example, 470 gives 7:50, 120 gives 2:00 and 50
        // gives 0:50.
        assertEquals("Total sleep: 7:50\nDeep sleep: 2:00\nLight sleep: 5:00\nAwake: 0:50", text(sleep, R.id.tvShareFigures));

        sleep.findViewById(R.id.tvShare).performClick();
        Intent chooser = shadowOf(sleep).getNextStartedActivity();
        // The click starts a chooser, and the ACTION_SEND intent it offers is carried in the
        // chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must match the on-screen figures character for character.
        assertEquals(text(sleep, R.id.tvShareFigures), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
