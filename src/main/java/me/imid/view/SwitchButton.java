/*
 * Draws an on/off switch and makes it toggle on tap. CompoundButton keeps the checked state and
 * handles the click. The override of setChecked adds a redraw on every change, whether it comes
 * from a tap or from code. onMeasure asks for a fixed 52 by 30 dp plus padding. onDraw reads
 * isChecked and isEnabled on each pass to pick the track colour, the knob side and the knob
 * colour.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn as a rounded track with a round knob: the knob sits right on a coloured
 * track when checked and left on a grey one when not. A tap toggles it; being a CompoundButton,
 * it reports each change to its CompoundButton.OnCheckedChangeListener and is a Checkable.
 */
public class SwitchButton extends CompoundButton {

    /**
     * Track colours for the checked and unchecked states. They are parsed once, when the class
     * loads.
     */
    private static final int TRACK_ON_COLOR = Color.parseColor("#FF4CD964");
    private static final int TRACK_OFF_COLOR = Color.parseColor("#FFCCCCCC");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The click and focus flags are set in code, so the switch toggles on tap even when the layout
     * does not set them.
     */
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        // Runs on every state change, including the one CompoundButton makes on a click. The
        // invalidate after it makes the knob and track repaint.
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the parent's size under an exact spec and caps the wish under an
        // at-most spec. For example, a density of 2 with no padding asks for 104 by 60 px.
        int width = resolveSize((int) (52 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track fills the whole area inside the padding. Its size therefore follows whatever
        // size the layout gave, not the 52 by 30 dp that was requested.
        mTrack.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Half the track height as corner radius gives fully round ends. The same value puts the
        // knob centre one radius in from either end.
        float radius = mTrack.height() / 2;
        mPaint.setColor(isChecked() ? TRACK_ON_COLOR : TRACK_OFF_COLOR);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        // The knob is 85% of the track's half-height, which leaves a thin ring of track colour
        // around it. For example, a 60 px track has a radius of 30 and a knob radius of 25.5.
        float knobRadius = radius * 0.85f;
        float knobX = isChecked() ? mTrack.right - radius : mTrack.left + radius;
        // Only the knob shows the disabled state. The track colour still follows the checked
        // state.
        mPaint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        canvas.drawCircle(knobX, mTrack.centerY(), knobRadius, mPaint);
    }
}
