/*
 * Builds the night from the records between 18:00 on the previous day and 17:59:59 on the shown
 * day. Each record is one level, counted and listed. The counts times recordMinutes give the
 * durations written to the share fields and the summary.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Page 2: the night that ends on the day, 18:00 the evening before to 17:59:59, from the sleep
 * records (type 12), whose step field holds the level: 0 deep, 1 light, 2 or more awake.
 */
public class HistorySleepFragment extends HistoryDayFragment {

	@Override
	protected String load(String date, List<String> lines) {
		// Cloned so that moving back a day leaves the page's own day unchanged.
		Calendar evening = (Calendar) day.clone();
		evening.add(Calendar.DAY_OF_MONTH, -1);
		Map<String, SportHistoryItem> items = new TreeMap<String, SportHistoryItem>(IBraceletplusSQLiteHelper
				.getSportHistory(null, "sport_history", uid, macid, 12,
						sdfDay.format(evening.getTime()) + " 18:00:00", date + " 17:59:59").getAlHistoryItem());
		int[] counts = new int[3];
		int[] names = { R.string.sleep_deep, R.string.sleep_light, R.string.sleep_awake };
		for (Map.Entry<String, SportHistoryItem> entry : items.entrySet()) {
			// Any step value of 2 or more counts as awake, so 5 becomes 2.
			int level = Math.min(Integer.valueOf(entry.getValue().getStep()), 2);
			counts[level]++;
			lines.add(time(entry.getKey()) + " " + getString(names[level]));
		}
		int minutes = recordMinutes();
		history.deepSleeps = hm(counts[0] * minutes);
		history.lightSleeps = hm(counts[1] * minutes);
		history.awakeSleeps = hm(counts[2] * minutes);
		// For example, 30 deep and 18 light records on a 10-minute band give 5:00 and 3:00, for a
		// total of 8:00.
		history.totalSleeps = hm((counts[0] + counts[1] + counts[2]) * minutes);
		return getString(R.string.history_sleep_summary, history.totalSleeps, history.deepSleeps, history.lightSleeps,
				history.awakeSleeps);
	}
}
