/*
 * Takes the day's totals from getSportHistoryByDate and the per-record lines from a separate
 * step-type query. It then writes steps, calories and distance, in the user's unit, into the share
 * fields.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import com.lanratra.ibraceletplus.smartwristband3.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Page 1: the day's steps, calories and distance (the sums of its step records, type 0) and the
 * records.
 */
public class HistoryStepFragment extends HistoryDayFragment {

	@Override
	protected String load(String date, List<String> lines) {
		SportHistoryItem total = IBraceletplusSQLiteHelper.getSportHistoryByDate(null, uid, macid, date, 0);
		// Ordered by time key, so the list runs from morning to night.
		Map<String, SportHistoryItem> items = new TreeMap<String, SportHistoryItem>(IBraceletplusSQLiteHelper
				.getSportHistory(null, "sport_history", uid, macid, new int[] { 0 }, date, nextDay(date)).getAlHistoryItem());
		for (Map.Entry<String, SportHistoryItem> entry : items.entrySet()) {
			lines.add(getString(R.string.history_step_record, time(entry.getKey()), entry.getValue().getStep()));
		}
		// Distance is stored in metres, so 5230 gives 5.23 km.
		float km = total.getDistance() / 1000f;
		// Any stored unit other than "0" switches the display to miles.
		boolean mile = !"0".equals(IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0"));
		history.steps = String.valueOf(total.getStep());
		history.calorie = kcal(total.getCalorie());
		// Shown with two decimals, converted by KM2MILE when miles are chosen.
		history.distance = String.format(Locale.US, "%.2f", mile ? km * CommonAttributes.KM2MILE : km);
		history.unit = getString(mile ? R.string.distance_unit_mile : R.string.distance_unit_km);
		return getString(R.string.history_step_summary, history.steps, history.calorie, history.distance, history.unit);
	}
}
