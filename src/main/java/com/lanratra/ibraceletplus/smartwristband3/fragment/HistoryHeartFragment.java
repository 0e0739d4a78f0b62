/*
 * Takes the day's average, highest and lowest from one aggregate query and lists every reading
 * from another; the aggregate goes into the activity's share fields.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.heartMaxMinItem;

import java.util.List;

/**
 * Page 3: the day's heart-rate readings (health type 1) with their average, highest and lowest.
 */
public class HistoryHeartFragment extends HistoryDayFragment {

	@Override
	protected String load(String date, List<String> lines) {
		String begin = date + " 00:00:00";
		String end = date + " 23:59:59";
		// With no readings all three values are 0, so the summary shows 0 rather than a dash.
		heartMaxMinItem item = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, begin, end);
		for (HealthDataHistoryInfoItem reading : IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 1, uid,
				macid, begin, end)) {
			// The reading is cut to a whole number for display, so 72.8 shows 72.
			lines.add(getString(R.string.history_heart_record, time(reading.addDate), (int) reading.value));
		}
		history.averageHearts = String.valueOf(item.average);
		history.maxHearts = String.valueOf(item.max);
		history.minHearts = String.valueOf(item.min);
		return getString(R.string.history_heart_summary, history.averageHearts, history.maxHearts, history.minHearts);
	}
}
