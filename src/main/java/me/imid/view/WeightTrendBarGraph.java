/*
 * Draws a horizontally scrollable weight trend in which each value passed to setBars becomes a
 * point in its own slot, with index 0 at the right, joined by a smooth white curve over a
 * gradient-filled area. While a finger drags, the slots shift by x; on release the drag is rounded
 * to whole slots and folded into dis, and HeartAnimation slides the leftover aniOffset away as
 * animationProgress runs from 0 to 1. After each release, and on the first draw, onDraw reports
 * the point at the horizontal center and its neighbour through OnBarClickedListener. setBars must
 * run before drawing, since it creates the curve and fill paints.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband3.bean.OnTrendItemClickListener;
import com.lanratra.ibraceletplus.smartwristband3.util.LogUtil;

import java.util.ArrayList;

public class WeightTrendBarGraph extends View {

	private OnBarClickedListener mListener;
	private Paint linePaint, circlePaint;
	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private Paint mPaint = new Paint();
	private Rect mRectangle = null;
	private boolean mShowAxis = true;
	private int mIndexSelected = -1;
	private Context mContext = null;
	/**
	 * Range that bar values are scaled into; setBars replaces these defaults.
	 */
	private float maxValue = 180;
	private float minValue = 100;
	private float goalValue = 100;
	/**
	 * x is the live drag distance, x1 the touch-down position and dis the settled scroll offset;
	 * every slot is shifted by dis + x - aniOffset * animationProgress.
	 */
	private float x = 0, x1 = 0, x2 = 0, dis = 0;
	private int mItemCnt;
	private boolean isAddPoint = true;
	private float minleft = 0;
	private ArrayList<Point> dataBars;
	private OnTrendItemClickListener onTrendItemClickListener;
	private ArrayList<Bar> displayBars;
	private Rect gloabRect = new Rect();
	private int[] position = new int[2];
	private boolean isfirst = true;
	private String TAG = "" + this.getClass().getSimpleName();
	private Paint whilepaint;
	private Path path = new Path();
	private boolean isStepsTouch = false;
	private boolean bShowMash = false;

	/**
	 * aniOffset is the part of the last drag that was not a whole slot, and animationProgress is
	 * how much of it has been animated away (0 to 1).
	 */
	private float aniOffset = 0;
	private float animationProgress = 0;
	private float barWidth = 100;

	private HeartAnimation ani;

	public WeightTrendBarGraph(Context context) {
		this(context, null);
	}

	public WeightTrendBarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// ani is built here for both constructors; ACTION_UP starts it.
		ani = new HeartAnimation();
		ani.setDuration(400);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Folds the finished snap into dis so the resting position stays the same once
			// aniOffset and progress go back to 0.
			@Override
			public void onAnimationEnd(Animation animation) {
				dis = dis - aniOffset;
				aniOffset = 0;
				animationProgress = 0;
			}
		});
	}

	public void setOnItemClickListener(OnTrendItemClickListener onTrendItemClickListener) {
		this.onTrendItemClickListener = onTrendItemClickListener;
	}

	/**
	 * Drops both the scroll and the drag, so bar 0 sits at the right edge unless isfirst is still
	 * set.
	 */
	public void reset() {
		x = x1 = x2 = dis = 0;
		invalidate();
	}

	/**
	 * itemCnt is the number of slots that fit across the width. A goal at or below minValue
	 * becomes the new minimum, so the goal value maps no lower than the baseline.
	 */
	public void setBars(ArrayList<Bar> points, int itemCnt, float maxValue, float minValue, float goalValue, boolean isfirst) {
		LogUtil.logI(TAG, "setBars");
		this.maxValue = maxValue;
		this.mBars = points;
		this.mItemCnt = itemCnt;
		this.minValue = minValue;
		this.goalValue = goalValue;
		if (this.goalValue <= minValue) {
			this.minValue = this.goalValue;
		}
		this.isfirst = isfirst;
		whilepaint = new Paint();
		whilepaint.setStyle(Paint.Style.STROKE); // 绘制空心圆或 空心矩形
		whilepaint.setAntiAlias(true);
		whilepaint.setColor(Color.parseColor("#FFFFFF"));
		whilepaint.setTextSize(14);
		whilepaint.setStrokeWidth(5);
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.parseColor("#FFFFFF"));
		circlePaint.setTextSize(14);
		circlePaint.setStrokeWidth(5);
		linePaint = new Paint();
		postInvalidate();
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 10 dp at density
	 * 2.75 gives 27.5 + 0.5 = 28.
	 */
	private int dp2px(int value) {
		float out = value;
		float v = getContext().getResources().getDisplayMetrics().density;
		out = v * out;
		out += 0.5f;
		return (int) out;
	}

	private int sp2px(int value) {
		float out = value;
		float v = getContext().getResources().getDisplayMetrics().scaledDensity;
		out = v * out;
		out += 0.5f;
		return (int) out;
	}
	@Override
	public void onDraw(Canvas canvas) {
		LogUtil.logI(TAG, "onDraw");
		try {
			float textHeight = 0.0f;
			// Both extra paddings are zero, so the top and bottom padding come to 5 dp each and
			// the left and right padding to 0; at density 2 the baseline sits 10 px above the
			// bottom.
			float xPadding = mContext.getResources().getDisplayMetrics().density * 0.0f;
			float yPadding = mContext.getResources().getDisplayMetrics().density * 0.0f;
			// 各Padding值，从顶部开始算，依次是距上、 距左。。
			float paddingTop = mContext.getResources().getDisplayMetrics().density
					* (5.0f + yPadding + textHeight);
			float paddingLeft = mContext.getResources().getDisplayMetrics().density
					* (0.0f + xPadding);
			float paddingBottom = mContext.getResources().getDisplayMetrics().density
					* (5.0f + yPadding + textHeight);
			float paddingRight = mContext.getResources().getDisplayMetrics().density
					* (0.0f + xPadding);
			LogUtil.logI(TAG, "padding " + paddingTop + " " + paddingLeft + " " + paddingBottom
					+ " " + paddingRight);
			LogUtil.logI(TAG, "mShowAxis " + mShowAxis);
			if (mShowAxis) {
				mPaint.setColor(Color.parseColor("#ffffff"));
				mPaint.setStrokeWidth(1.0f * mContext.getResources().getDisplayMetrics().density);
				mPaint.setAlpha(150);
				mPaint.setAntiAlias(true);
				// 初始表格横轴
				canvas.drawLine(0, getHeight() - paddingBottom, getWidth(), getHeight()
						- paddingBottom, mPaint);
			}
			 // Each slot is an equal share of the width; with a width of 700 and 7 items, each
			 // slot is 100 px wide.
			 barWidth = 1.0f * getWidth() / mItemCnt;
			mPaint.setColor(Color.parseColor("#0f3565"));
			mRectangle = new Rect();
			displayBars = new ArrayList<Bar>();
			dataBars = new ArrayList<Point>();
			LogUtil.logI(TAG, "isfirst " + isfirst);
			// On the first draw, dis puts bar 0 in the span from width - 4 * barWidth to width - 3
			// * barWidth; with 7 items at 100 px that is 300 to 400, centered on the middle at
			// 350.
			if (isfirst) {
				dis = (-3 * barWidth);
			}
			LogUtil.logI(TAG, "mBars " + mBars.size());
			for (int i = 0; i < mBars.size(); i++) {
				float currentValue;
				// 计算可视化值
				if (maxValue == minValue) {
					currentValue = 0.8f;
				} else {
					currentValue = (mBars.get(i).getValue() - minValue)
							/ (maxValue - minValue);
				}
				if (currentValue > 1) {
					currentValue = 1;
				}
				LogUtil.logI(TAG, i + " " + currentValue);
				LogUtil.logI(TAG, barWidth + " " + dis + " " + x + " " + aniOffset + " " + animationProgress);
				// Slots run right to left: bar i spans barWidth * (i + 1) to barWidth * i in from
				// the right edge, then the scroll and drag shift is applied.
				int left = (int) (getWidth() - barWidth * (i + 1) + dis + x - aniOffset * animationProgress);
				int right = (int) (getWidth() -  barWidth * i + dis + x - aniOffset * animationProgress);
				int bottom = (int) (getHeight() - paddingBottom);
				int top = (int) ((getHeight() - paddingBottom) - currentValue
						* (getHeight() - paddingBottom - paddingTop - paddingRight));
				LogUtil.logI(TAG, left + " " + right + " " + top);
				// Points are collected before the visibility test, so the curve still reaches
				// neighbours that lie off screen; negative values get no point.
				if (currentValue >= 0) {
					dataBars.add(new Point((left + right) / 2, top));
				}
				minleft = left;
				if (right < 0 || left > getWidth()) {
					continue;
				}
				
				displayBars.add(mBars.get(i));
				mRectangle.set(left, top, right, bottom);
				mPaint.setColor(mBars.get(i).getColor());
				mPaint.setAlpha(255);
				mPaint.setTextSize(14
						* mContext.getResources().getDisplayMetrics().scaledDensity);
				// 画点
				canvas.drawCircle(
						(mRectangle.left + mRectangle.right) / 2,
						bottom, 3, mPaint);
			}
			Path path = new Path();
			LogUtil.logI(TAG, "dataBars " + dataBars.size());
			// this.path holds one segment at a time to stroke in white, while the local path
			// builds the closed outline that is filled. Both control points sit at the horizontal
			// midpoint, so the curve leaves and enters each point level.
			for (int i = 0; i < dataBars.size() - 1; i++) {
				// The outline starts on the baseline under the first point and rises to it, and
				// the line after the loop drops it back to the baseline, closing the area under
				// the curve.
				if (i == 0) {
					path.moveTo(dataBars.get(i).x, getHeight() - paddingBottom);
					path.lineTo(dataBars.get(i).x, dataBars.get(i).y);
				}
				this.path.reset();
				this.path.moveTo(dataBars.get(i).x, dataBars.get(i).y);
				int middlex = (dataBars.get(i).x + dataBars.get(i + 1).x) / 2;
				Point ponit2 = new Point();
				Point ponit3 = new Point();
				ponit2.y = dataBars.get(i).y;
				ponit2.x = middlex;
				ponit3.y = dataBars.get(i + 1).y;
				ponit3.x = middlex;
				this.path.cubicTo(ponit2.x, ponit2.y, ponit3.x, ponit3.y, dataBars.get(i + 1).x, dataBars.get(i + 1).y);
				canvas.drawPath(this.path, whilepaint);
				path.cubicTo(ponit2.x, ponit2.y, ponit3.x, ponit3.y, dataBars.get(i + 1).x, dataBars.get(i + 1).y);
			}
			if (!dataBars.isEmpty()) {
				path.lineTo(dataBars.get(dataBars.size() - 1).x, getHeight() - paddingBottom);
			}
			Paint fillpaint = new Paint();
			fillpaint.setColor(Color.BLUE);
			Paint polyParagraph = new Paint();
			Shader mShader = new LinearGradient(0, paddingTop, 0, getHeight() - paddingBottom,
					Color.parseColor("#3097BD"), Color.parseColor("#00ffffff"),
					Shader.TileMode.CLAMP);
			linePaint.setShader(mShader);
			// SRC_ATOP draws the gradient only over pixels already painted on the canvas.
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setColor(Color.parseColor("#000000"));
			canvas.drawPath(path, linePaint);// 画多边形
			LogUtil.logI(TAG, "dataBars " + dataBars.size());
			for (int k = 0; k < dataBars.size(); k++) {
				Point temDataPoint = dataBars.get(k);
				float Dis = Math.abs(temDataPoint.x - getWidth() / 2);
				// Inside half a slot from the center, the dot radius runs from 12 at the center
				// down to 5 at the edge; for example, a point 25 px off-center with 100 px slots
				// gives ff = 12 - 0.5 * 7 = 8.5. As the snap animation runs, every such dot grows
				// toward 12.
				if (Dis <= barWidth / 2) {
					// points near the center grow with the animation
					float ff = 12 - (Dis / (barWidth / 2)) * 7;
					canvas.drawCircle(dataBars.get(k).x, dataBars.get(k).y,
							ff + (12 - ff) * animationProgress, circlePaint);
				} else {
					canvas.drawCircle(dataBars.get(k).x, dataBars.get(k).y, 5, circlePaint);
				}
			}
			LogUtil.logI(TAG, bShowMash + " " + isfirst);
			// Selection is reported only after a release or on the first draw. It goes to the
			// point within 1 px of the center after the shift, together with the next older bar,
			// or null when the point is the last one. setListener must have been called by then.
			if (bShowMash || isfirst) {
				for (int k = 0; k < dataBars.size(); k++) {
					Point temDataPoint = dataBars.get(k);
					LogUtil.logI(TAG, temDataPoint.x + " " + getWidth());
					if (temDataPoint.x >= (getWidth() / 2.0f - 1) + x - aniOffset * animationProgress
							&& temDataPoint.x <= (getWidth() / 2.0f + 1) + x - aniOffset * animationProgress) {
						if (mBars.size() == k + 1) {
							mListener.onSelectTwo(mBars.get(k), null);
						} else {
							mListener.onSelectTwo(mBars.get(k), mBars.get(k + 1));
						}
					}
				}
			}
			isfirst = false;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Point touchPoint = new Point();// 记录点击的点
		touchPoint.x = (int) event.getX();
		touchPoint.y = (int) event.getY();
		// During a touch, the slot offset is always dis + x, with x measured from the touch-down
		// position.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			bShowMash = false;
			x1 = event.getX();
			// A new touch during a snap jumps straight to the snapped position by folding the
			// pending aniOffset back out of dis.
			if (aniOffset != 0) {
				dis -= aniOffset;
				aniOffset = 0;
			}
			animationProgress = 0;
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			x2 = event.getX();
			x = x2 - x1;
			if (minleft > 20 * mContext.getResources().getDisplayMetrics().scaledDensity
					&& isAddPoint) {
				isAddPoint = false;
			}
			// Limits the scroll so bar 0 can't go right of its first-draw slot, and the last bar
			// can't go left of that same slot; with 10 bars, dis stays between -3 and 6 slot
			// widths.
			if (dis + x < -3 * barWidth) {
				dis = -(3 * barWidth);
				x = 0;
			}
			if (dis + x > (mBars.size() - 4) * barWidth) {
				dis = ((mBars.size() - 4) * barWidth);
				x = 0;
			}
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			// step counts whole half-slots dragged, and steps turns that into whole slots. With
			// 100 px slots, x = 60 gives step 1 and steps 1, x = 30 gives 0 (snap back), and x =
			// -260 gives step -5 and steps -3.
			float step = (int) (x / (barWidth / 2));
			int steps;
			if (step != 0) {
				if (step > 0) {
					steps = (int) (step / 2.1 + 1);
				} else {
					steps = (int) (step / 2.1 - 1);
				}
			} else {
				steps = (int) (step / 2.1);
			}

			float offset = steps * barWidth;
			Log.i("mytest", "barWidth/2: " + barWidth / 2 + "x : " + x + ", interval :" + step
					+ " , offset :" + offset);

			aniOffset = 0;
			// In total, dis grows by the full drag x, so the first animated frame matches the
			// finger's last position. Subtracting aniOffset as progress reaches 1 leaves only
			// offset, a whole number of slots.
			dis += offset;
			aniOffset = x - offset;
			dis += aniOffset;
			x = 0;
			bShowMash = true;
			startAnimation(ani);
			break;
		}
		isStepsTouch = false;
		return true;
	}

	private class HeartAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// Holds the progress at exactly 1 on the final frame and redraws on every frame.
			if (interpolatedTime < 1.f) {
				animationProgress = interpolatedTime;

			} else {
				animationProgress = 1;
			}
			postInvalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * True when the point is strictly inside rect horizontally and lies between the bottom of
	 * rect2 (or 0 when rect2 is null) and the bottom of rect.
	 */
	private boolean isContains(Rect rect, Rect rect2, float x, float y) {
		int top = rect2 == null ? 0 : rect2.bottom;
		return (y > top && y < rect.bottom && x > rect.left && x < rect.right);
	}

	public void setListener(OnBarClickedListener listener) { // 设置监听器
		mListener = listener;
	}

	public interface OnBarClickedListener {
		/**
		 * bar2 is the bar after bar1 in the list, or null when bar1 is the last one.
		 */
		public void onSelectTwo(Bar bar1, Bar bar2);
	}

	public void getWindowRect() {

	}

}
