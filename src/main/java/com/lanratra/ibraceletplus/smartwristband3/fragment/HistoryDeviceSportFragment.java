/*
 * Sums the day's records of one sport type into calories, steps and active time, lists each
 * record, and stores the sums in the activity's share fields.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband3.main.MainHistoryActivity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Page 5: the day's records of the sport type MainHistoryActivity was opened with, their
 * calories, steps and time.
 */
public class HistoryDeviceSportFragment extends HistoryDayFragment {

	@Override
	protected String load(String date, List<String> lines) {
		// Read from the activity on every load, so the page follows the type it was opened with.
		int type = MainHistoryActivity.sportType;
		// The TreeMap orders records by their time keys, which sort chronologically as yyyy-MM-dd
		// HH:mm:ss text.
		Map<String, SportHistoryItem> items = new TreeMap<String, SportHistoryItem>(IBraceletplusSQLiteHelper
				.getSportHistory(null, "sport_history", uid, macid, new int[] { type }, date, nextDay(date))
				.getAlHistoryItem());
		int calories = 0;
		int steps = 0;
		for (Map.Entry<String, SportHistoryItem> entry : items.entrySet()) {
			calories += entry.getValue().getCalorie();
			steps += entry.getValue().getStep();
			lines.add(getString(R.string.history_sport_record, time(entry.getKey()), kcal(entry.getValue().getCalorie())));
		}
		history.DeviceSportType = type;
		history.DeviceSportCalorie = kcal(calories);
		history.DeviceSportSteps = String.valueOf(steps);
		// Time counts records, each worth recordMinutes, so 9 records on a 10-minute band show
		// 1:30.
		history.DeviceSportTime = hm(items.size() * recordMinutes());
		return getString(R.string.history_sport_summary, history.DeviceSportCalorie, history.DeviceSportSteps,
				history.DeviceSportTime);
	}
}
