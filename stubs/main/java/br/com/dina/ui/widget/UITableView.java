/*
 * Stand-in for android-uitableview's UITableView (br.com.dina.ui), which no package registry
 * serves: a vertical list of rows in a rounded group. Rows are collected by addViewItem and shown
 * by commit; a tap on a row reports its index (the order of addition) to the ClickListener.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.ViewItem;

public class UITableView extends LinearLayout {

    public interface ClickListener {
        void onClick(int index);
    }

    private final List<ViewItem> items = new ArrayList<ViewItem>();
    private ClickListener clickListener;

    public UITableView(Context context) {
        this(context, null);
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public void addViewItem(ViewItem item) {
        items.add(item);
    }

    /** Removes every row, shown or not. */
    public void clear() {
        items.clear();
        removeAllViews();
    }

    /** Shows the rows added so far, each in its own tappable cell, divided by thin lines. */
    public void commit() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable group = new GradientDrawable();
        group.setColor(Color.WHITE);
        group.setStroke(Math.max(1, (int) density), Color.LTGRAY);
        group.setCornerRadius(8 * density);
        setBackground(group);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.LTGRAY);
                addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));
            }
            View content = items.get(i).getView();
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            FrameLayout cell = new FrameLayout(getContext());
            cell.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setClickable(true);
            final int index = i;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(index);
                    }
                }
            });
            addView(cell, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
