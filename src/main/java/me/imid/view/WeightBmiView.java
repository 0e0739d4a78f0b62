/*
 * Draws a BMI scale with a pointer. setData stores a BMI and asks for a redraw. onDraw splits the
 * inner height into rows: it paints four coloured bands side by side, writes the three inner band
 * limits centred under their boundaries, and, for a positive BMI, draws a downward triangle whose
 * tip touches the top of the bands. Every horizontal position comes from toX, which clamps the BMI
 * to the scale and maps it linearly onto the inner width.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The BMI scale of the weight screen: four coloured bands (under 18.5, 18.5-25, 25-30, 30 and
 * over) across a MIN_BMI-MAX_BMI scale, the band limits written under it, and a marker over the
 * given BMI. A BMI of 0 or less (no height or weight) shows no marker.
 */
public class WeightBmiView extends View {

    private static final float MIN_BMI = 10;
    private static final float MAX_BMI = 40;
    /**
     * Five boundaries enclose four bands: band i runs from LIMITS[i] to LIMITS[i + 1]. The first
     * and last entries are the scale ends.
     */
    private static final float[] LIMITS = {MIN_BMI, 18.5f, 25, 30, MAX_BMI};
    /**
     * One colour per band, in the same order as LIMITS. Its length must stay one less than LIMITS,
     * or the band loop would read past LIMITS.
     */
    private static final int[] BAND_COLORS = {
            Color.parseColor("#FF5AB4E6"), Color.parseColor("#FF4CD964"),
            Color.parseColor("#FFF5A623"), Color.parseColor("#FFE5484D")};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMarker = new Path();
    /**
     * 0 until setData is called. Any value of 0 or less hides the marker.
     */
    private float mBmi = 0;

    public WeightBmiView(Context context) {
        this(context, null);
    }

    public WeightBmiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.parseColor("#FF999999"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(float bmi) {
        mBmi = bmi;
        invalidate();
    }

    /**
     * Example: with left 0 and width 300, a BMI of 22 gives (22 - 10) / 30 * 300 = 120. A BMI of
     * 45 clamps to 40 and lands on the right edge.
     */
    private float toX(float bmi, float left, float width) {
        float clamped = Math.max(MIN_BMI, Math.min(MAX_BMI, bmi));
        return left + (clamped - MIN_BMI) / (MAX_BMI - MIN_BMI) * width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingRight() - left;
        // The height excludes both paddings and is the unit for the whole layout. Band thickness,
        // text size and marker size all scale with it.
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Top third: marker; middle third: bands; bottom third: limits.
        float barTop = getPaddingTop() + height / 3;
        // The bands span only from one third to one half of the inner height, that is, a sixth of
        // it.
        float barBottom = barTop + height / 6;
        for (int i = 0; i < BAND_COLORS.length; i++) {
            mPaint.setColor(BAND_COLORS[i]);
            canvas.drawRect(toX(LIMITS[i], left, width), barTop, toX(LIMITS[i + 1], left, width), barBottom, mPaint);
        }
        // The label size follows the view height, so a taller view gets bigger numbers.
        mTextPaint.setTextSize(height / 5);
        // Only the inner boundaries 18.5, 25 and 30 are labelled. Because LIMITS holds floats,
        // String.valueOf prints 25 as "25.0".
        for (int i = 1; i < LIMITS.length - 1; i++) {
            canvas.drawText(String.valueOf(LIMITS[i]), toX(LIMITS[i], left, width),
                    barBottom + height / 4, mTextPaint);
        }
        // A BMI of exactly 0 or below draws no marker. Anything positive shows one, pinned to the
        // scale ends if it lies outside 10-40.
        if (mBmi > 0) {
            float x = toX(mBmi, left, width);
            mMarker.reset();
            // The tip sits on the top edge of the bands. The base lies a fifth of the height above
            // it and is a quarter of the height wide.
            mMarker.moveTo(x, barTop);
            mMarker.lineTo(x - height / 8, barTop - height / 5);
            mMarker.lineTo(x + height / 8, barTop - height / 5);
            mMarker.close();
            mPaint.setColor(Color.parseColor("#FF333333"));
            canvas.drawPath(mMarker, mPaint);
        }
    }
}
