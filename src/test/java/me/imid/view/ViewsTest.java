/*
 * Robolectric tests that draw real pixels. A SwitchButton tapped twice must end unchecked and
 * report true then false to its listener. A HeartPolylineView laid out at 190 by 160 px is given
 * 26 readings, and its drawing is read back pixel by pixel: the newest reading must sit at half
 * height near the right edge, with the one before it at the top.
 */
package me.imid.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * NATIVE graphics mode makes Canvas really draw into the Bitmap, so getPixel below sees what the
 * view painted rather than an empty image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void switchButtonTogglesOnTapAndNotifiesItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchButton switchButton = new SwitchButton(activity);
        final ArrayList<Boolean> changes = new ArrayList<Boolean>();
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changes.add(isChecked);
            }
        });

        // Two taps: the first must check the button and the second uncheck it.
        switchButton.performClick();
        switchButton.performClick();

        assertEquals(false, switchButton.isChecked());
        // The listener records every change in order, so exactly two calls with true then false
        // are expected.
        assertEquals("[true, false]", changes.toString());
    }

    @Test
    public void heartLineKeepsTheLastTwentyReadingsWithTheNewestAtTheRightEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeartPolylineView view = new HeartPolylineView(activity);
        // Measured and laid out by hand, with no parent, so the drawing has a fixed 190 by 160 px
        // size to check pixels against.
        view.measure(View.MeasureSpec.makeMeasureSpec(190, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 190, 160);
        // 25 readings at 200 bpm (top edge), then the newest at 120 bpm (half height).
        for (int i = 0; i < 25; i++) {
            // Many more identical readings than the one checked, so the left part of the line is
            // all at the top before the last value arrives.
            view.setHeartValue(200);
        }
        view.setHeartValue(120);

        Bitmap bitmap = Bitmap.createBitmap(190, 160, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Column 187 lies 3 px inside the 190 px right edge, and row 80 is half of the 160 px
        // height. A drawn pixel there places the newest reading.
        assertTrue(Color.alpha(bitmap.getPixel(187, 80)) > 0);
        // The same column near the top must be empty, so the newest point is not drawn at the old
        // top value.
        assertEquals(0, Color.alpha(bitmap.getPixel(187, 2)));
        // The second newest reading, one step (10 px) to the left, is at the top.
        assertTrue(Color.alpha(bitmap.getPixel(180, 2)) > 0);
    }
}
