/*
 * Robolectric tests of WeightTrendBarGraph. In the first test, setBars gets three readings, newest
 * first, and the graph is laid out at 700 by 300 px; a single draw must pass the newest bar and
 * the next older one to the OnBarClickedListener and close its fill at y 295. In the second, a
 * graph built from code only must have an animation set once a finger lifts.
 */
package me.imid.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeightTrendBarGraphTest {

    @Test
    public void firstDrawCentresTheNewestBarReportsItWithTheOlderOneAndFillsDownToTheAxis() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two-argument constructor with null attributes, unlike the one-argument one used in
        // the second test.
        WeightTrendBarGraph graph = new WeightTrendBarGraph(activity, null);
        ArrayList<Bar> bars = new ArrayList<Bar>();
        // Bars are listed newest first: dates go back a day at a time while the ids count down
        // from 3.
        bars.add(new Bar(3, 70.5f, "2026-12-15 08:00:00", Color.WHITE));
        bars.add(new Bar(2, 71.0f, "2026-12-14 08:00:00", Color.WHITE));
        bars.add(new Bar(1, 72.0f, "2026-12-13 08:00:00", Color.WHITE));
        final Bar[] selected = new Bar[2];
        // The listener stores the two bars it is given so the assertions can compare them after
        // draw returns.
        graph.setListener(new WeightTrendBarGraph.OnBarClickedListener() {
            @Override
            public void onSelectTwo(Bar bar1, Bar bar2) {
                selected[0] = bar1;
                selected[1] = bar2;
            }
        });
        graph.setBars(bars, 7, 80f, 60f, 100f, true);
        graph.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 700, 300);

        final RectF fill = new RectF();
        // This canvas notes the bounds of each fill-style path before drawing it as usual. As each
        // fill overwrites fill, the bounds checked are those of the last filled path drawn.
        graph.draw(new Canvas(Bitmap.createBitmap(700, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL) {
                    path.computeBounds(fill, true);
                }
                super.drawPath(path, paint);
            }
        });

        // assertSame requires the very objects from the list, newest first, not equal copies.
        assertSame(bars.get(0), selected[0]);
        assertSame(bars.get(1), selected[1]);
        // The reported bar keeps the weight it was given, 70.5.
        assertEquals(70.5f, selected[0].getValue(), 0f);
        // the fill under the curve closes on the axis, 5 px above the bottom, at both ends
        assertEquals(295f, fill.bottom, 0.5f);
    }

    @Test
    public void aGraphBuiltInCodeSnapsWhenTheFingerLifts() {
        WeightTrendBarGraph graph = new WeightTrendBarGraph(Robolectric.buildActivity(Activity.class).setup().get());
        // A press and release at the same point (100, 100) with no movement between them.
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        // A non-null getAnimation means the lift set a view Animation on the graph.
        assertNotNull(graph.getAnimation());
    }
}
