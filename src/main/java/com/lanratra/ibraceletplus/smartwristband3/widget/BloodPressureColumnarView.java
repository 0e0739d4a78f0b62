/*
 * Custom view that draws one vertical range bar per entry of yRawData over horizontal grid lines
 * labelled 0, 60, 120 and 180. Each entry is a "first,second" string, and the bar runs from the
 * second value up to the first on a fixed 0 to 240 scale. The width is divided so that 24 bars
 * fit. setData supplies the entries and the grid count and schedules a redraw. onSizeChanged fixes
 * the drawing area once, and onDraw then draws the grid, the bars, optional hour labels and, once
 * setTouchPos has set a position, a highlighted bar for the entry under it. Every onDraw reports
 * the highlighted entry to the OnSlidingListener, or -1, -1, 0 when there is none.
 */
package com.lanratra.ibraceletplus.smartwristband3.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanratra.ibraceletplus.smartwristband3.R;

import java.util.ArrayList;

public class BloodPressureColumnarView extends View
{
    private Context mContext;
    private Resources res;
    // 网格线画笔
    private Paint mPaint, mPointPaint; 
    // 保存所有横轴（日期）
    private ArrayList<String> xRawDatas;
    // 保存所有纵轴（血压）
    private ArrayList<String> yRawData; 
    // 布局高度
    private int canvasHeight; 
    // 布局宽度
    private int canvasWidth;
    // 屏幕边距
    private int blwidh; 
    // Y轴坐标减去底部文字所占的高度
    private int bheight = 0; 
    // 格子的个数
    private int spacingHeight, maxValue, averageValue;
    // 获取屏幕尺寸   
    private DisplayMetrics dm;
    // 文本画笔
    private Paint paintText,mpathPaint ,paint_X;  
    private Paint paint_blood ;
    // 封装所有点的x坐标值    
    private ArrayList<Float> xList = new ArrayList<Float>(); 
    // 底部边距    
    private int marginBottom = 50; 
    // 数据折现样式(直线或曲线)  
    private Linestyle mStyle = Linestyle.Curve; 
    // 判断是否首次测量尺寸
    private boolean isMeasure = true; 
    /**
     * When true, onDraw writes hour labels under the bars; set through ShowX.
     */
    private boolean showX = false;
    /**
     * Height of paint_X text, computed in onSizeChanged and used both for the bottom margin and
     * for the hour label baseline.
     */
    private float textHeight;
    private Paint mLinePaint,mLinePaint_touch;
    // 滑动时记录手指的位置
    private float touchPos = -1;

    /**
     * Called from onDraw on every redraw, not only when the touch position changes.
     */
    private OnSlidingListener onSlidingListener;
    // 滑动监听
    public interface OnSlidingListener
    {
        // 选中项的第一个值,第二个值,序号（未选中时为-1,-1,0）
        void SlidingDisOver(int max,int min, int index);
    }
    
    /**
     * Builds every paint once from colour resources. Both constructors reach it through the
     * two-argument constructor, so the paints exist before any size or draw callback.
     */
    private void initView()
    {
        res = mContext.getResources();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //封装的DisplayMetrics类可以得到屏幕的尺寸
        dm = new DisplayMetrics();
        // 使用Manager.getSystemServece方法来获得WindowManager
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // 使用getDefaultDisplay().getMetrics(dm)，可以得到屏幕的尺寸，赋给dm
        wm.getDefaultDisplay().getMetrics(dm);

	    paintText = new Paint();
	    // 设置画笔的宽度
	    paintText.setStrokeWidth(2);
	    // 取消锯齿，使画出的图像更光滑
	    paintText.setAntiAlias(true);
	    // 对齐线条的笔帽
	    paintText.setStrokeCap(Cap.ROUND);
	    // 画笔的颜色
	    paintText.setColor(getResources().getColor(R.color.main_text_color));
	    // 画笔的样式
	    paintText.setStyle(Style.FILL);
	    // 文字大小
	    paintText.setTextSize(sp2px(10));

	    paint_blood = new Paint();
	    paint_blood.setStrokeWidth(dp2px(5));
	    paint_blood.setAntiAlias(true);
	    paint_blood.setColor(getResources().getColor(R.color.bloodPressure_view));
	    paint_blood.setStyle(Style.FILL);

	    paint_X = new Paint();
	    paint_X.setStrokeWidth(dp2px(2));
	    paint_X.setAntiAlias(true);
	    paint_X.setStyle(Style.FILL);
	    paint_X.setColor(getResources().getColor(R.color.main_text_color));
	    paint_X.setTextSize(sp2px(10));

	    mPointPaint = new Paint();
	    mPointPaint.setAntiAlias(true);
	    mPointPaint.setColor(getResources().getColor(R.color.StepHistogramView));
	    mPointPaint.setStrokeWidth(1);
	    mPointPaint.setStyle(Style.FILL);

	    mpathPaint = new Paint();
	    mpathPaint.setAntiAlias(true);
	    mpathPaint.setColor(getResources().getColor(R.color.bloodPressure_view));
	    mpathPaint.setStrokeWidth(1);
	    mpathPaint.setStyle(Style.FILL);

	    mLinePaint = new Paint();
	    mLinePaint.setAntiAlias(true);
	    mLinePaint.setColor(getResources().getColor(R.color.StepHistogramView));
	    mLinePaint.setStrokeWidth(4);
	    mLinePaint.setStyle(Style.STROKE);

	    mLinePaint_touch = new Paint();
	    mLinePaint_touch.setAntiAlias(true);
	    mLinePaint_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));
	    mLinePaint_touch.setStrokeWidth(4);
	    mLinePaint_touch.setStyle(Style.STROKE);
    }
    
    /**
     * 通过dp转化px
     * @param dp
     * @return
     */
    private int dp2px(int dp) {
    	// Rounds to the nearest pixel: 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, truncated
    	// to 14.
    	float density = getContext().getResources().getDisplayMetrics().density;
    	return  (int) (dp * density + 0.5f);
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
	    // The bottom margin is one text line plus 5 px, so the chart area bheight ends where the
	    // hour labels begin.
	    Paint.FontMetricsInt fontMetrics = paint_X.getFontMetricsInt();
	    textHeight = (fontMetrics.descent - fontMetrics.ascent);
	    marginBottom = (int) (textHeight + 5);
	    // Only the first size change is recorded; later resizes keep the old width, height and
	    // margin.
	    if (isMeasure)
	    {
	        canvasHeight = getHeight();
	        canvasWidth = getWidth();
	        // A bheight already given through setBheight is kept instead of being derived.
	        if (bheight == 0)
	        {
	            bheight = canvasHeight - marginBottom;
	        }
	        // The side margin is 30 dp, for example 90 px at density 3.
	        blwidh = dip2px(30f);
	        isMeasure = false;
	    }

    }

    public BloodPressureColumnarView(Context context)
    {
        this(context, null);
    }

    public BloodPressureColumnarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        mPaint.setColor(res.getColor(R.color.StepHistogramViewLineColor1));
        drawAllXLine(canvas);
        drawAllYLine(canvas);
        // The grid is drawn even without data. Before setData, spacingHeight is 0, so the grid
        // loop draws nothing.
        if (yRawData == null)
        {
            return;
        }
        // The usable width is cut into 49 equal units and entry i sits in unit 2i+1, leaving a gap
        // unit before each bar and after the 24th. For example, width 1080 with blwidh 90 gives
        // bWidth = 900 / 49 ≈ 18.37 px.
        float bWidth = (canvasWidth - blwidh * 2) / (48.0f + 1.0f);
        int TextSize = getTextWidth(paint_X, "00");
        if(showX)
        {
	        // Labels hours 0, 4, 8, 12, 16, 20 and 23 under the bar of the same index, centred by
	        // subtracting half the width of "00".
	        for (int i = 0; i < 24; i++)
	        {
	            if (i % 4 == 0)
		            canvas.drawText(i + "", blwidh + bWidth + i * 2 * bWidth - TextSize / 2 + bWidth / 2.0f, bheight + textHeight, paint_X);
		        if (i == 23)
		            canvas.drawText(i + "", blwidh + bWidth + i * 2 * bWidth - TextSize / 2 + bWidth / 2.0f, bheight + textHeight, paint_X);
	        }
        }
        
        for (int i = 0; i < yRawData.size(); i++)
        {
	        // Each entry must be "first,second" with integer parts; a missing comma or a
	        // non-number throws and aborts the draw.
	        int max = Integer.valueOf(yRawData.get(i).split(",")[0]);
	        int min = Integer.valueOf(yRawData.get(i).split(",")[1]);
	        // Entries where either value is 0 are left blank.
	        if (max != 0 && min != 0)
	        {
	        	// Only the top value is capped at 240; the second value is scaled without a cap.
	        	if (max > 240) max = 240;
	        	// Values map linearly onto bheight: with bheight 500, a top value of 120 gives
	        	// dear 0.5 and a top level of y = 250.
	        	float dear = (float) max / 240.0f;
	        	float dear2 = (float) min / 240.0f;

		        Path path = new Path();
		        // x1 and x2 both work out to the bar centre, blwidh + 2i·bWidth + 1.5·bWidth. y1
		        // lies half a unit below the top level and y2 half a unit above the bottom level.
		        float x1 = blwidh + bWidth + i * 2 * bWidth + bWidth / 2;//左上
		        float y1 = bheight * (1 - dear) + bWidth / 2;//左上
		        float x2 = blwidh + bWidth + i * 2 * bWidth + bWidth - bWidth / 2;//右上
		        float y2 = bheight * (1 - dear2) - bWidth / 2;//右下

		        // 绘制柱形
		        path.moveTo(x1, y1);
		        // The hexagon runs from the top notch to the top-right corner, bottom-right
		        // corner, bottom notch, bottom-left and top-left corners. The bar is bWidth wide
		        // and both ends are cut in by a V of depth bWidth / 2.
		        path.lineTo(x1 + bWidth / 2, y1 - bWidth / 2);
		        path.lineTo(x2 + bWidth / 2, y2 + bWidth / 2);
		        path.lineTo(x2, y2);
		        path.lineTo(x2 - bWidth / 2, y2 + bWidth / 2);
		        path.lineTo(x1 - bWidth / 2, y1 - bWidth / 2);
		        path.close();

		        // 柱形颜色渐变
		        Paint paint = new Paint();
		        int color = this.getResources().getColor(R.color.bloodPressure_view);
		        int color2 = this.getResources().getColor(R.color.bloodPressure_view);
		        // Both gradient colours come from the same resource, so the fill is a single
		        // colour.
		        LinearGradient lg = new LinearGradient(x1, y1, x2, y2, color,
                        color2, Shader.TileMode.MIRROR);
		        paint.setShader(lg);
		        canvas.drawPath(path, paint);

		        // 画线
		        canvas.drawLine(x1, y1, x1 + bWidth / 2, y1 - bWidth / 2, mLinePaint);
		        // Together with the line above, these four strokes outline only the V notches at
		        // both ends, not the sides.
		        canvas.drawLine(x1, y1, x1 - bWidth / 2, y1 - bWidth / 2, mLinePaint);
		        canvas.drawLine(x2, y2, x2 + bWidth / 2, y2 + bWidth / 2, mLinePaint);
		        canvas.drawLine(x2, y2, x2 - bWidth / 2, y2 + bWidth / 2, mLinePaint);
	        }

        }
        
        // -1 means no selection: the listener is told -1, -1, 0 and nothing is highlighted.
        if(touchPos == -1){
        	if(onSlidingListener != null)
	        	onSlidingListener.SlidingDisOver(-1, -1, 0);
	        return;
        }
        if (touchPos > canvasWidth - blwidh) touchPos = canvasWidth - blwidh;

        // Converts the touch x to an index in steps of 2·bWidth measured from blwidh. For example,
        // touch 300 with blwidh 90 and bWidth 18.37 gives 210 / 36.73 = 5.7, so index 5. The
        // result is then clamped into the list, so a touch left of the chart selects entry 0.
        int tempPos = (int) ((touchPos - blwidh) / (bWidth + bWidth));

        if(tempPos > (yRawData.size() - 1))
        	tempPos = yRawData.size() - 1;
        if (tempPos < 0)
	        tempPos = 0;

        // The selected bar is drawn again over the normal one, with the same geometry and the
        // touch colours.
        int result = Integer.valueOf(yRawData.get(tempPos).split(",")[0]);
        int result2 = Integer.valueOf(yRawData.get(tempPos).split(",")[1]);
        if (result != 0 && result2 != 0)
        {
        	if (result > 240) result = 240;
        	float dear = (float) result / 240.0f;
        	float dear2 = (float) result2 / 240.0f;

	        Path path = new Path();
	        float x1 = blwidh + bWidth + tempPos * 2 * bWidth + bWidth / 2;//左上
	        float y1 = bheight * (1 - dear) + bWidth / 2;//左上
	        float x2 = blwidh + bWidth + tempPos * 2 * bWidth + bWidth - bWidth / 2;//右上
	        float y2 = bheight * (1 - dear2) - bWidth / 2;//右下

	        // 绘制柱形
	        path.moveTo(x1, y1);
	        path.lineTo(x1 + bWidth / 2, y1 - bWidth / 2);
	        path.lineTo(x2 + bWidth / 2, y2 + bWidth / 2);
	        path.lineTo(x2, y2);
	        path.lineTo(x2 - bWidth / 2, y2 + bWidth / 2);
	        path.lineTo(x1 - bWidth / 2, y1 - bWidth / 2);
	        path.close();

	        // 柱形颜色渐变
	        Paint paint = new Paint();
	        int color = this.getResources().getColor(R.color.StepHistogramView_touch);
	        int color2 = this.getResources().getColor(R.color.StepHistogramView_touch);
	        LinearGradient lg = new LinearGradient(x1, y1, x2, y2, color,
	                color2, Shader.TileMode.MIRROR);
	        paint.setShader(lg);
	        canvas.drawPath(path, paint);

	        // 画线
	        canvas.drawLine(x1, y1, x1 + bWidth / 2, y1 - bWidth / 2, mLinePaint_touch);
	        canvas.drawLine(x1, y1, x1 - bWidth / 2, y1 - bWidth / 2, mLinePaint_touch);
	        canvas.drawLine(x2, y2, x2 + bWidth / 2, y2 + bWidth / 2, mLinePaint_touch);
	        canvas.drawLine(x2, y2, x2 - bWidth / 2, y2 + bWidth / 2, mLinePaint_touch);
        }

        // The listener gets the top value after the 240 cap, and still gets the values when either
        // is zero and nothing was highlighted.
        if(onSlidingListener != null)
        	onSlidingListener.SlidingDisOver(result, result2, tempPos);

    }
    /**
     * Does not redraw by itself; the position takes effect on the next onDraw.
     */
    public void setTouchPos(float touchPos) {
    	this.touchPos = touchPos;
    }
    public void setOnSlidingListener(OnSlidingListener onSlingListener)
    {
        onSlidingListener = onSlingListener;
    }
    public void ShowX(boolean show) {
    	showX = show;
    }

    /**
     * averageValue must not be 0 because spacingHeight is an integer division; 240 / 60 gives 4
     * grid lines. The lists are kept as given, and postInvalidate lets this be called off the UI
     * thread.
     */
    public void setData(ArrayList<String> yRawData, ArrayList<String> xRawDatas,
                        int maxValue, int averageValue)
    {
        this.maxValue = maxValue;
        this.averageValue = averageValue;
        this.xRawDatas = xRawDatas;
        this.yRawData = yRawData;
        this.spacingHeight = maxValue / averageValue;
        postInvalidate();
    }

    /**
     * 画X轴的格子并写上坐标
     * 
     * @param canvas
     */

    private void drawAllXLine(Canvas canvas)
    {
        /** bh-spacingheight*i是为了把零点显示在x轴上 */
        for (int i = 0; i < spacingHeight; i++)
        {
            /**
             * bh是y轴的像素高度，spacingheight是y轴格子的个数，
             * bw是x轴的像素长度，mPaint是画笔
             */
            canvas.drawLine(blwidh, //
                    bheight - ((bheight/ spacingHeight) * i), //
                    canvasWidth - blwidh,//
                    bheight - ((bheight/ spacingHeight) * i), //
                    mPaint);
             // Labels go 0, 60 and 120 by index, and every line from index 3 onward is labelled
             // 180.
             String text = "";
             if (i == 0)
            	text = "0";
            else if (i == 1)
                text = 60 + "";
            else if (i == 2)
            	text = 120 + "";
            else 
            	text = 180 + "";
             // The step bheight / spacingHeight is an integer. With bheight 500 and 4 lines, rows
             // fall at 500, 375, 250 and 125, with no line at the very top. Labels start a quarter
             // of the side margin from the left edge.
             drawText(text, blwidh / 4, bheight 
                    - ((bheight / spacingHeight) * i), canvas);
        }
    }

    /**
     * 计算所有点的x坐标,全部无数据时显示提示文字
     * 
     * @param canvas
     */
    private void drawAllYLine(Canvas canvas)
    {
        if (yRawData == null) return;

		boolean isZero = true;
		xList.clear();
        // 注意：X轴开始的地方要空出一段距离来,结束的地方同理，所以这里要减去两个blwidh。
        for (int i = 0; i < yRawData.size() ; i++)
        {
            // Spreads entries evenly from blwidh to canvasWidth - blwidh, the first at the left
            // end and the last at the right end.
            xList.add(blwidh + (canvasWidth - blwidh * 2) / (yRawData.size() * 1.0f - 1) * i);
			// Only the first value decides whether an entry counts as data.
			if (Integer.valueOf(yRawData.get(i).split(",")[0]) != 0)
				isZero = false;
        }
		int TextSize = getTextWidth(paintText, res.getString(R.string.noDatablood));
		// With an empty list isZero stays true, so the no-data text is centred in the view.
		if (isZero) canvas.drawText(res.getString(R.string.noDatablood), (canvasWidth - TextSize) / 2, canvasHeight / 2, paintText);
    }

    /**
     * 显示一个项目的文字
     * 
     * @param xRawData
     * @param startHeight
     * @param y
     * @param canvas
     */
    private void drawText(String xRawData, int startHeight, int y, Canvas canvas)
    {
        // A new 8 dp grey paint for each label; it shadows the mPaint field.
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(dip2px(8.0f));
        mPaint.setColor(res.getColor(R.color.color_999999));
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(xRawData, startHeight, y, mPaint);
    }

    /**
     * Stores the value only; unlike setData it neither recomputes spacingHeight nor requests a
     * redraw.
     */
    public void setTotalvalue(int maxvalue)
    {
        maxValue = maxvalue;
    }

    public void setPjvalue(int pjvalue)
    {
        averageValue = pjvalue;
    }

    /**
     * onSizeChanged overwrites this from the text height on every size change.
     */
    public void setMarginb(int marginb)
    {
        marginBottom = marginb;
    }

    public void setMstyle(Linestyle mstyle)
    {
        mStyle = mstyle;
    }

    private enum Linestyle
    {
        Line, Curve
    }

    /**
     * Used directly by every later draw; if set before the first size change, onSizeChanged keeps
     * it. No redraw is requested.
     */
    public void setBheight(int i)
    {
        bheight = i;
    }

    /**
     * dp转px
     * 
     * @param dip
     * @return px值
     */
    private int dip2px(float dip)
    {
        return (int) (dip * dm.density + 0.5f);
    }
    /**
     * Sums each character's width rounded up, so the result can exceed the real string width by up
     * to one pixel per character. Null or empty text gives 0.
     */
    private int getTextWidth(Paint mTextPaint, String mTxt)
    {
        int iRet = 0;
        if (mTxt != null && mTxt.length() > 0)
        {
            int len = mTxt.length();
            float[] widths = new float[len];
            mTextPaint.getTextWidths(mTxt, widths);
            for (int j = 0; j < len; j++)
            {
	            iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }
    private int sp2px(int spValue) {
    	// Uses scaledDensity so text follows the user's font size setting.
    	float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
	}

}
