/*
 * Reads the day's readings twice: once as aggregated ranges for the summary and the share fields,
 * and once as single readings for the list and a 24-column chart. A touch moves the chart's picked
 * column, and the chart reports it back through the sliding listener, which appends that hour's
 * values to the summary.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.widget.BloodPressureColumnarView;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Page 6: the day's blood-pressure readings (health type 4), the systolic and diastolic ranges,
 * and a chart of the last reading of each hour.
 */
public class HistoryBloodPressureFragment extends HistoryDayFragment {

	@Override
	protected String load(String date, List<String> lines) {
		String begin = date + " 00:00:00";
		String end = date + " 23:59:59";
		BloodPressureItem item = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(null, 4, uid, macid,
				begin, end);
		// A zero maximum is taken to mean no readings, so both share fields show --.
		if (item.valueMax == 0) {
			history.BloodPressure_Max = "--";
			history.BloodPressure_Min = "--";
		} else {
			// The first field holds the range of value and the second the range of shrinkvalue,
			// each written as highest~lowest, for example 135~118.
			history.BloodPressure_Max = item.valueMax + "~" + item.valueMin;
			history.BloodPressure_Min = item.shrinkvalueMax + "~" + item.shrinkvalueMin;
		}
		// One "value,shrinkvalue" entry per hour; an hour with no reading keeps "0,0".
		ArrayList<String> hours = new ArrayList<String>(Collections.nCopies(24, "0,0"));
		for (HealthDataHistoryInfoItem reading : IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 4, uid,
				macid, begin, end)) {
			lines.add(getString(R.string.history_blood_record, time(reading.addDate), (int) reading.value,
					(int) reading.shrinkvalue));
			// The hour comes from the HH of the time, so 07:45 sets entry 7; a later reading in
			// the same hour overwrites an earlier one.
			hours.set(Integer.parseInt(time(reading.addDate).substring(0, 2)),
					(int) reading.value + "," + (int) reading.shrinkvalue);
		}
		BloodPressureColumnarView view = new BloodPressureColumnarView(getActivity());
		view.ShowX(true);
		view.setData(hours, new ArrayList<String>(), 240, 60);
		final String summary = getString(R.string.history_blood_summary, history.BloodPressure_Max, history.BloodPressure_Min);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((BloodPressureColumnarView) v).setTouchPos(event.getX());
				v.invalidate();
				return true;
			}
		});
		// the column picked by a touch: its hour and values under the day's summary
		view.setOnSlidingListener(new BloodPressureColumnarView.OnSlidingListener() {
			// A max of -1 means no column is picked, and then only the summary shows.
			@Override
			public void SlidingDisOver(int max, int min, int index) {
				((TextView) getView().findViewById(R.id.tvHistorySummary)).setText(max == -1 ? summary : summary + "\n"
						+ getString(R.string.history_blood_record, String.format(Locale.US, "%02d:00", index), max, min));
			}
		});
		// Clears the previous day's chart before adding the new one; 200 dp become 400 px at
		// density 2.
		chart.removeAllViews();
		chart.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (200 * getResources().getDisplayMetrics().density));
		return summary;
	}
}
