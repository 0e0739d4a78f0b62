/*
 * Draws a horizontal progress bar. setProgress stores a percent and asks for a redraw. onDraw
 * paints a translucent rounded track over the area inside the padding, then paints a white rounded
 * fill over its left part in proportion to the percent, clamped to 0-100. A single RectF is reused
 * for both shapes.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The step card's goal bar: a rounded track filled from the left by the percent of the step goal
 * reached. Callers pass the percent uncapped; anything above 100 shows a full bar.
 */
public class WalkProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * The percent as given, 0 before the first setProgress call. Clamping happens only in onDraw.
     */
    private float mProgress = 0;

    public WalkProgressBar(Context context) {
        super(context);
    }

    public WalkProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No clamping here. Values below 0 or above 100 are stored as they are and limited when drawn.
     */
    public void setProgress(float percent) {
        mProgress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        mRect.set(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
        float radius = mRect.height() / 2;
        mPaint.setColor(Color.parseColor("#55FFFFFF"));
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // Examples: 45 gives 0.45, 150 gives 1 (a full bar), and -5 gives 0.
        float fraction = Math.max(0, Math.min(mProgress, 100)) / 100;
        // At 0% or below, the fill is skipped and only the track shows.
        if (fraction > 0) {
            // The fill reuses the track's top, bottom and radius, and only its right edge moves.
            // For example, with left at 0, right at 200 and 0.45, the fill ends at 90.
            mRect.right = left + (right - left) * fraction;
            mPaint.setColor(Color.WHITE);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}
