/*
 * Groups the day's sport records by type, summing calories and steps per type. It shows one line
 * per type, and the summary gives the number of types and their combined calories.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Page 4: the day's sports other than walking steps (type 0) and sleep (type 12), one line per
 * sport type with its calories and steps.
 */
public class HistoryMoreFragment extends HistoryDayFragment {

	@Override
	protected String load(String date, List<String> lines) {
		Map<Integer, int[]> sports = new TreeMap<Integer, int[]>();
		// Types 0 and 12 are dropped in the loop, not by the query.
		for (SportHistoryItem item : IBraceletplusSQLiteHelper
				.getSportHistory(null, "sport_history", uid, macid, new int[0], date, nextDay(date)).getAlHistoryItem()
				.values()) {
			if (item.getType() == 0 || item.getType() == 12) {
				continue;
			}
			if (!sports.containsKey(item.getType())) {
				// In the int[2], index 0 holds calories and index 1 holds steps.
				sports.put(item.getType(), new int[2]);
			}
			sports.get(item.getType())[0] += item.getCalorie();
			sports.get(item.getType())[1] += item.getStep();
		}
		int total = 0;
		// The TreeMap keeps the lines in ascending type order, and the type is also the index into
		// iaMainText.
		for (Map.Entry<Integer, int[]> sport : sports.entrySet()) {
			total += sport.getValue()[0];
			lines.add(getString(R.string.history_more_record, getString(SportAttr.iaMainText[sport.getKey()]),
					kcal(sport.getValue()[0]), sport.getValue()[1]));
		}
		return getString(R.string.history_more_summary, sports.size(), kcal(total));
	}
}
