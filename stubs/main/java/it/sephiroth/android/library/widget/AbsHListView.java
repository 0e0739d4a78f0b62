/*
 * Stand-in for sephiroth74's HListView library (it.sephiroth.android.library.widget), which no
 * package registry serves: the base of a horizontal list. It lays the adapter's views out in a
 * row inside a horizontal scroller and reports the visible positions to its OnScrollListener, as
 * AbsListView does for a vertical list: when the listener is set, after each layout and on each
 * scroll. setSelection puts an item at the left edge.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Unlike the library's AbsHListView, which is an AdapterView, this one is a HorizontalScrollView,
 * so none of AdapterView's members, such as item click listeners, exist here.
 */
public abstract class AbsHListView extends HorizontalScrollView {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    protected final LinearLayout row;
    protected ListAdapter adapter;
    private OnScrollListener onScrollListener;
    private int pendingSelection = -1;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        invokeOnScroll();
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillRow();
    }

    /** Scrolls so that the item at position is the first visible one. */
    public void setSelection(int position) {
        pendingSelection = position;
        if (row.getChildCount() > 0 && row.getWidth() > 0) {
            applySelection();
        } else {
            requestLayout();
        }
    }

    public int getFirstVisiblePosition() {
        int x = getScrollX();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getRight() > x) {
                return i;
            }
        }
        return 0;
    }

    private void fillRow() {
        row.removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Every item view is made here at once and never reused, since convertView is
                // always null. The library's list makes only the visible views and recycles those
                // that scroll out.
                View item = adapter.getView(i, null, row);
                row.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        requestLayout();
    }

    private void applySelection() {
        int position = pendingSelection;
        pendingSelection = -1;
        if (position < 0 || row.getChildCount() == 0) {
            return;
        }
        position = Math.min(position, row.getChildCount() - 1);
        scrollTo(row.getChildAt(position).getLeft(), 0);
        invokeOnScroll();
    }

    private void invokeOnScroll() {
        if (onScrollListener == null) {
            return;
        }
        int x = getScrollX();
        int right = x + getWidth();
        int first = getFirstVisiblePosition();
        int visible = 0;
        for (int i = first; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getLeft() >= right || child.getWidth() == 0) {
                break;
            }
            visible++;
        }
        onScrollListener.onScroll(this, first, visible, adapter == null ? 0 : adapter.getCount());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingSelection >= 0) {
            applySelection();
        } else {
            invokeOnScroll();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        invokeOnScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            // Lifting the finger reports idle at once, even while the scroller still flings, so
            // SCROLL_STATE_FLING is never sent. The library's list, like AbsListView, reports the
            // fling state first and idle only when the fling stops.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }
}
