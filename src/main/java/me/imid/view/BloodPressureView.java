/*
 * Custom view driven by three calls: startTest runs a self-reposting Runnable that advances an
 * angle and redraws, stopTest removes it, and showResult stores the readings and stops. onDraw
 * reads the shared flags and readings to draw either the moving arc or a result arc and text, so
 * the calls must come on the UI thread.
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
 * The blood pressure test's dial. While a test runs an arc turns around the ring; a result stops
 * it and shows "systolic/diastolic" in the middle, with the ring filled in proportion to the
 * systolic value on a 0-MAX_PRESSURE scale. Before any result the middle shows "--/--".
 */
public class BloodPressureView extends View {

    /**
     * Systolic values at or above 240 fill the whole ring.
     */
    private static final float MAX_PRESSURE = 240;
    private static final long FRAME_DELAY_MS = 40;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    private boolean mTesting = false;
    private float mAngle = 0;
    private int mSystolic = 0;
    private int mDiastolic = 0;

    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            // Advances 9 degrees every 40 ms frame: 225 degrees a second, one full turn in 1.6
            // seconds.
            mAngle = (mAngle + 9) % 360;
            invalidate();
            // Reposts itself until stopTest, showResult or detaching removes it.
            postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public BloodPressureView(Context context) {
        this(context, null);
    }

    public BloodPressureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(12);
        mRingPaint.setColor(Color.parseColor("#33E5484D"));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(12);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.parseColor("#FFE5484D"));
        mTextPaint.setColor(Color.parseColor("#FF333333"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Clears the last result and starts the turning arc. */
    public void startTest() {
        // Clearing the readings makes the middle show "--/--" while the test runs.
        mSystolic = 0;
        mDiastolic = 0;
        mTesting = true;
        // Removing first keeps a second startTest from running two loops, which would double the
        // turning speed.
        removeCallbacks(mTurn);
        post(mTurn);
        invalidate();
    }

    /** Stops the turning arc; a result already shown stays. */
    public void stopTest() {
        mTesting = false;
        removeCallbacks(mTurn);
        invalidate();
    }

    public void showResult(int sys, int dia) {
        mSystolic = sys;
        mDiastolic = dia;
        // The readings are set before stopTest so its invalidate already draws the result.
        stopTest();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the self-reposting Runnable would keep the detached view alive and
        // redrawing.
        removeCallbacks(mTurn);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius leaves a whole 12 px stroke of margin, so the ring's outer edge stays inside
        // the view.
        float radius = size / 2 - mRingPaint.getStrokeWidth();
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mOval, mRingPaint);

        if (mTesting) {
            // A fixed 60-degree arc starting at the current angle, measured from the top.
            canvas.drawArc(mOval, mAngle - 90, 60, false, mArcPaint);
        } else if (mSystolic > 0) {
            // Example: systolic 120 sweeps 120 / 240 * 360 = 180 degrees; 300 is capped at 240, a
            // full ring.
            float sweep = Math.min(mSystolic, MAX_PRESSURE) / MAX_PRESSURE * 360;
            canvas.drawArc(mOval, -90, sweep, false, mArcPaint);
        }

        // A systolic of 0 or below shows "--/--"; the diastolic is shown as given.
        String text = mSystolic > 0 ? mSystolic + "/" + mDiastolic : "--/--";
        mTextPaint.setTextSize(radius / 3);
        canvas.drawText(text, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        // The mmHg unit appears only with a result, below the reading.
        if (mSystolic > 0) {
            mTextPaint.setTextSize(radius / 6);
            canvas.drawText("mmHg", cx, cy + radius / 2, mTextPaint);
        }
    }
}
