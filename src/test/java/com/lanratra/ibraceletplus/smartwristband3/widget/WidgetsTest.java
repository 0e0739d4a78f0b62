/*
 * Robolectric tests for two widgets. A NoScrollViewPager over a three-page adapter is swiped once
 * unlocked, then locked with setNoScroll and swiped again; it must keep its page until
 * setCurrentItem moves it. A LoadingDialog has its tip set from a worker thread, and the tip must
 * appear once the main looper has run. Both tests build a resumed activity first, so the views
 * have a real context and window.
 */
package com.lanratra.ibraceletplus.smartwristband3.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void noScrollPagerIgnoresSwipesOnceSetButStillMovesOnSetCurrentItem() {
        // setup() takes the activity through create, start and resume, so the pager can be
        // attached to a live window below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoScrollViewPager pager = new NoScrollViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Three pages give both the swipe from page 0 to 1 and the later jump to 2 a page
                // to land on.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is its own key, because instantiateItem returns the view it
                // added.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The pager is attached before any touch, so the drag goes to a view inside the activity's
        // window rather than a detached one.
        activity.setContentView(pager);
        swipeLeft(pager);
        // The unlocked swipe must move from page 0 to 1. This shows the gesture is strong enough
        // to turn a page, so the unchanged page after locking means something.
        assertEquals(1, pager.getCurrentItem());

        pager.setNoScroll(true);
        // Once locked, no event of the same gesture may be reported as handled, and the page must
        // stay at 1.
        assertFalse(swipeLeft(pager));
        assertEquals(1, pager.getCurrentItem());

        // Locking blocks only touch paging; a direct setCurrentItem must still move to page 2.
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * Sends one leftward drag along y 100: a DOWN at x 400, ten MOVEs at 380, 340, … 20 (steps of
     * 40 px, ending when x would reach -20), then an UP at 20. It returns true if any of these
     * events was reported handled.
     */
    private static boolean swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        boolean handled = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        for (int x = 380; x > 0; x -= 40) {
            handled |= view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        handled |= view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20, 100, 0));
        // Runs whatever the gesture queued on the paused main looper, such as scrolling, before
        // the caller reads the page.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void loadingDialogTipSetFromAWorkerThreadShowsOnTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LoadingDialog dialog = new LoadingDialog(activity);
        // Shown first, so the dialog's content view exists both when the tip arrives and when it
        // is looked up.
        dialog.show();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                dialog.setTips("3/7");
            }
        });
        worker.start();
        // join makes sure setTips has returned before the main looper runs, so any work it posted
        // is already queued.
        worker.join();

        // The assertion below only holds if the tip reaches the TextView once main-thread work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3/7", ((TextView) dialog.findViewById(R.id.loading_dialog_tips)).getText().toString());
    }
}
