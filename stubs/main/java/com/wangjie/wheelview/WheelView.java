/*
 * Stand-in for Wang Jie's WheelView (com.wangjie.wheelview), which no package registry serves:
 * a vertical wheel chooser. It shows three rows (one above and one below the chosen one), snaps
 * to the nearest row when a scroll ends and reports the choice to its listener. The method
 * names, misspellings included, are those of the library that the app calls.
 */
package com.wangjie.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /** Empty rows above the first item and below the last, so each item can reach the middle. */
    private static final int OFFSET = 1;
    private static final int DISPLAY_COUNT = OFFSET * 2 + 1;

    private final LinearLayout views;
    private final List<String> items = new ArrayList<String>();
    private int selectedIndex = OFFSET;
    private int itemHeight;
    private OnWheelViewListener listener;

    private final Runnable scrollStopCheck = new Runnable() {
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                lastY = y;
                postDelayed(this, 50);
                return;
            }
            lastY = -1;
            snap();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> list) {
        items.clear();
        for (int i = 0; i < OFFSET; i++) {
            items.add("");
        }
        items.addAll(list);
        for (int i = 0; i < OFFSET; i++) {
            items.add("");
        }
        views.removeAllViews();
        for (String item : items) {
            views.addView(createRow(item));
        }
        View first = views.getChildAt(0);
        first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = first.getMeasuredHeight();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight * DISPLAY_COUNT));
        } else {
            lp.height = itemHeight * DISPLAY_COUNT;
            setLayoutParams(lp);
        }
        selectedIndex = OFFSET;
        refreshRows();
    }

    /** Chooses the item at position (0 is the first item) and scrolls it to the middle. */
    public void setSeletion(final int position) {
        selectedIndex = position + OFFSET;
        refreshRows();
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, position * itemHeight);
            }
        });
    }

    /** The chosen item's position, 0 being the first item. */
    public int getSeletedIndex() {
        return selectedIndex - OFFSET;
    }

    private TextView createRow(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding, padding, padding);
        return tv;
    }

    private void refreshRows() {
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex ? Color.parseColor("#0288ce") : Color.GRAY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (itemHeight == 0) {
            return;
        }
        int index = OFFSET + Math.round(t / (float) itemHeight);
        index = Math.max(OFFSET, Math.min(index, items.size() - OFFSET - 1));
        if (index != selectedIndex) {
            selectedIndex = index;
            refreshRows();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(scrollStopCheck);
            postDelayed(scrollStopCheck, 50);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY / 3);
    }

    /** Brings the chosen row to the middle and tells the listener. */
    private void snap() {
        smoothScrollTo(0, (selectedIndex - OFFSET) * itemHeight);
        if (listener != null && selectedIndex < items.size()) {
            listener.onSelected(selectedIndex - OFFSET, items.get(selectedIndex));
        }
    }
}
