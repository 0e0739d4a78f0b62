/*
 * Binds each SportInfo to a row that is recycled through a ViewHolder, so the four views are
 * looked up only when a row is first inflated. The bar chart is the nested ProgressChart, which
 * getView feeds with the item's values, ceiling and colour, and which redraws through invalidate
 * on every rebind.
 */
package com.lanratra.ibraceletplus.smartwristband3.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Today's calories by sport type, one row per SportInfo: the type's icon and name, its total
 * with its unit, and a bar chart of its quarter-hour values scaled to the largest of them.
 */
public class ListSportViewAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * The caller's list itself; getCount and getView read it live.
     */
    private final ArrayList<SportInfo> mData;

    public ListSportViewAdapter(Context context, ArrayList<SportInfo> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_sport, parent, false);
            holder = new ViewHolder();
            holder.ivSportIcon = (ImageView) convertView.findViewById(R.id.ivSportIcon);
            holder.tvSportName = (TextView) convertView.findViewById(R.id.tvSportName);
            holder.tvSportTotal = (TextView) convertView.findViewById(R.id.tvSportTotal);
            holder.pcSportProgress = (ProgressChart) convertView.findViewById(R.id.pcSportProgress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SportInfo info = mData.get(position);
        holder.ivSportIcon.setImageResource(info.getIcon());
        holder.tvSportName.setText(info.getName());
        // The number of decimals goes into the pattern: with 1 decimal, 12.345 and unit km, it
        // shows "12.3 km" in the device's locale.
        holder.tvSportTotal.setText(String.format(Locale.getDefault(), "%." + info.getDecimals() + "f", info.getTotal())
                + " " + info.getUnit());
        holder.pcSportProgress.setData(info.getProgress(), info.getMax(), info.getColor());
        return convertView;
    }

    static class ViewHolder {
        ImageView ivSportIcon;
        TextView tvSportName;
        TextView tvSportTotal;
        ProgressChart pcSportProgress;
    }

    /** One bar per value, left to right, each as high as its share of max. */
    public static class ProgressChart extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] mValues = new float[0];
        private float mMax = 0;

        /**
         * The two-argument constructor is the one the layout inflater calls.
         */
        public ProgressChart(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        void setData(float[] values, float max, int color) {
            // The array is kept as given, and null becomes an empty array so onDraw can always
            // read its length.
            mValues = values == null ? new float[0] : values;
            mMax = max;
            mPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn without values or with a ceiling of 0 or less, which also keeps the
            // later division by mMax away from zero.
            if (mValues.length == 0 || mMax <= 0) {
                return;
            }
            float left = getPaddingLeft();
            float bottom = getHeight() - getPaddingBottom();
            float height = bottom - getPaddingTop();
            // Each value gets an equal share of the padded width: 96 values across 192 px give 2
            // px slots.
            float slot = (getWidth() - getPaddingRight() - left) / mValues.length;
            for (int i = 0; i < mValues.length; i++) {
                if (mValues[i] > 0) {
                    // Values above mMax are drawn at full height; with a height of 100, mMax 200
                    // and a value of 50, the bar is 25 px tall.
                    float top = bottom - Math.min(mValues[i], mMax) / mMax * height;
                    // A bar fills the left three quarters of its slot, leaving a gap before the
                    // next bar.
                    canvas.drawRect(left + slot * i, top, left + slot * (i + 1) - slot / 4, bottom, mPaint);
                }
            }
        }
    }
}
