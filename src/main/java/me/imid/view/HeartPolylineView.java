/*
 * Draws a scrolling line chart of heart-rate readings. setHeartValue appends one reading to a
 * bounded list, drops the oldest once there are more than MAX_POINTS, and requests a redraw.
 * onDraw then maps each stored reading to a point: x comes from its position counted back from the
 * right edge, and y from its bpm, clamped to the scale. It joins the points with a stroked path
 * and marks each one with a dot. The list, paints and path are reused on every draw.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The heart test's live line: each reading is appended on the right and the line scrolls left,
 * keeping the last MAX_POINTS readings. The height follows the bpm on a MIN_BPM-MAX_BPM scale,
 * the range the heart screen accepts.
 */
public class HeartPolylineView extends View {

    /**
     * With 20 points there are 19 gaps, so each step is one nineteenth of the inner width.
     */
    private static final int MAX_POINTS = 20;
    private static final float MIN_BPM = 40;
    private static final float MAX_BPM = 200;

    /**
     * Oldest reading first. It holds at most MAX_POINTS values after every call to setHeartValue.
     */
    private final ArrayList<Integer> mValues = new ArrayList<Integer>();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public HeartPolylineView(Context context) {
        this(context, null);
    }

    public HeartPolylineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setColor(Color.parseColor("#FFE5484D"));
        mPointPaint.setColor(Color.parseColor("#FFE5484D"));
    }

    /**
     * Values are stored unclamped and clamped only when drawn, so a reading of 250 is kept as 250
     * but plotted at the top edge.
     */
    public void setHeartValue(int bpm) {
        mValues.add(bpm);
        // Only one value is added per call, so removing a single element from the front is enough
        // to get back to MAX_POINTS.
        if (mValues.size() > MAX_POINTS) {
            mValues.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - top;
        // Example: an inner width of 380 gives a step of 20. With 5 readings, the first x is left
        // + 380 - 4 * 20 = left + 300, and the last lands at left + 380.
        float step = width / (MAX_POINTS - 1);
        // The newest reading sits at the right edge.
        float x = left + width - step * (mValues.size() - 1);
        // The path is a field and is rebuilt from scratch on each draw. Without the reset,
        // segments from earlier frames would pile up.
        mPath.reset();
        for (int i = 0; i < mValues.size(); i++) {
            // Readings outside 40-200 are pinned to the border of the scale, for example 30 draws
            // at 40 (the bottom edge).
            float bpm = Math.max(MIN_BPM, Math.min(MAX_BPM, mValues.get(i)));
            // The y axis points down, so higher bpm means smaller y. For example, 120 bpm gives
            // (120 - 40) / 160 = 0.5, which is the vertical middle.
            float y = top + height - (bpm - MIN_BPM) / (MAX_BPM - MIN_BPM) * height;
            // The first point starts the path and each later point adds a segment. With a single
            // reading, the path has no segment and only its dot shows.
            if (i == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
            canvas.drawCircle(x, y, 5, mPointPaint);
            x += step;
        }
        // The line is drawn after all the dots, so it lies on top of them. With no readings, the
        // path is empty and nothing is drawn.
        canvas.drawPath(mPath, mLinePaint);
    }
}
