/*
 * Builds a fresh bitmap on each drawRect call, so callers own and can keep or recycle it.
 */
package com.lanratra.ibraceletplus.smartwristband3.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the header's battery icon: a width x height pixel bitmap of a battery outline with a
 * terminal cap on the right, filled from the left by the charge fraction (0-1). The fill is red
 * at LOW_FRACTION and below. The sizes are in pixels, so the context is not needed to draw.
 */
public class DrawCG {

    private static final double LOW_FRACTION = 0.2;

    private final int mWidth;
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawCG(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public Bitmap drawRect(double fraction) {
        // Clamps out-of-range input: -0.3 draws as empty and 1.4 as full.
        double level = Math.max(0, Math.min(1, fraction));
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The outline scales with height but never goes below 2 px.
        float stroke = Math.max(2, mHeight / 10f);
        float capWidth = mWidth / 12f;
        // Insetting by half a stroke keeps the centered stroke inside the bitmap, and the right
        // edge leaves room for the cap.
        RectF body = new RectF(stroke / 2, stroke / 2, mWidth - capWidth - stroke / 2, mHeight - stroke / 2);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        canvas.drawRoundRect(body, stroke, stroke, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        // The cap is a filled bar over the middle third of the height, flush with the right edge.
        canvas.drawRect(mWidth - capWidth, mHeight / 3f, mWidth, mHeight * 2 / 3f, mPaint);

        float inset = stroke * 1.5f;
        // Example 60 x 30: stroke 3, cap 5, body from 1.5 to 53.5 (width 52), inset 4.5, so the
        // fill spans 43 px and a fraction of 0.5 ends it at 27.5.
        float fillRight = (float) (body.left + inset + (body.width() - 2 * inset) * level);
        // Exactly 0.2 is drawn red; at 0 the red fill has zero width and only the outline shows.
        mPaint.setColor(level <= LOW_FRACTION ? Color.RED : Color.WHITE);
        canvas.drawRect(body.left + inset, body.top + inset, fillRight, body.bottom - inset, mPaint);
        return bitmap;
    }
}
