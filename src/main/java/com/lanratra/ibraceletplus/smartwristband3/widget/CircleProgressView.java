/*
 * Custom view that draws a grey full ring and a colored arc over it whose length follows a
 * percent, then centered text sized from the ring's radius. setProgress stores the values and
 * invalidates; onDraw recomputes all geometry from the current size and padding on every pass, so
 * the view scales to any layout size.
 */
package com.lanratra.ibraceletplus.smartwristband3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by a percent (above 100 shows a full ring), with a value
 * in the middle, an optional label above it and a unit below it.
 */
public class CircleProgressView extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    private int mPercent = 0;
    private String mValue = "";
    private String mLabel = "";
    private String mUnit = "";

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.parseColor("#FFDDDDDD"));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.parseColor("#FF3097BD"));
        mTextPaint.setColor(Color.parseColor("#FF333333"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int percent, String value, String label, String unit) {
        mPercent = percent;
        mValue = value == null ? "" : value;
        mLabel = label == null ? "" : label;
        mUnit = unit == null ? "" : unit;
        // Null strings become "" so onDraw can measure and draw them without checks.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        // A stroke of one twelfth of the smaller side keeps thickness in proportion; for a 240 px
        // square it is 20 px.
        float stroke = Math.min(width, height) / 12;
        // The stroke is centered on the path, so subtracting a whole stroke leaves half a stroke
        // of margin: radius 100, outer edge at 110, inside the 120 half-side.
        float radius = Math.min(width, height) / 2 - stroke;
        mRingPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mOval, mRingPaint);
        // The percent is clamped to 0 to 100 before scaling by 3.6: 25 sweeps 90 degrees, -5
        // sweeps nothing and 150 a full 360.
        float sweep = Math.max(0, Math.min(mPercent, 100)) * 3.6f;
        if (sweep > 0) {
            // Angle -90 is the top, and a positive sweep runs clockwise on Android's canvas.
            canvas.drawArc(mOval, -90, sweep, false, mArcPaint);
        }

        mTextPaint.setTextSize(radius / 2.5f);
        // ascent is negative, so subtracting half of ascent plus descent centers the glyphs
        // vertically on cy rather than sitting their baseline there.
        canvas.drawText(mValue, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        mTextPaint.setTextSize(radius / 5);
        if (mLabel.length() > 0) {
            // The smaller text size set just above is shared by the label and the unit.
            canvas.drawText(mLabel, cx, cy - radius / 2.5f, mTextPaint);
        }
        // The unit is drawn even when empty, which draws nothing.
        canvas.drawText(mUnit, cx, cy + radius / 2, mTextPaint);
    }
}
