/*
 * Reduces both caller forms to one table index, a key list and a source bundle, then prints label:
 * value lines under the type's title and the date. Both forms share FLAT_LABELS and TITLES, so
 * each key is matched to its label by position. The text built here is kept in figures, and the
 * share button passes it on with the screenshot.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.util.ScreenShot;

import java.util.Locale;

/**
 * Shows a day's figures and shares them (a screenshot with the text) through Android's share
 * intent. Callers start it in two ways:
 * - CardFragment and MainHistoryActivity: an int "type" (0 steps, 1 sleep, 2 weight, 3 sport,
 * 4 heart rate, 5 blood pressure, 6 health), the day in "date" and the figures as flat extras;
 * - MainActivity: a String "type" ("step", "sleep", "heart", "bloodPressure") and a "bundle"
 * holding the day in "time" and the figures (sleep in minutes).
 */
public class AppDataShareActivity extends Activity {
	/**
	 * Row n holds the extras read for int type n; the row order must match FLAT_LABELS and TITLES.
	 */
	private static final String[][] FLAT_KEYS = { { "step", "calorie", "distance", "unit" },
			{ "sleep", "deep", "light", "wake", "mode" }, { "weight", "change", "state", "unit", "compare" },
			{ "calorie" }, { "ave", "max", "min" }, { "max", "min" }, { "health", "sport", "sleep" } };
	private static final int[][] FLAT_LABELS = {
			{ R.string.share_step, R.string.share_calorie, R.string.share_distance, R.string.share_unit },
			{ R.string.share_sleep, R.string.share_deep, R.string.share_light, R.string.share_wake, R.string.share_mode },
			{ R.string.share_weight, R.string.share_change, R.string.share_state, R.string.share_unit, R.string.share_compare },
			{ R.string.share_calorie }, { R.string.share_ave, R.string.share_max, R.string.share_min },
			{ R.string.share_systolic, R.string.share_diastolic },
			{ R.string.share_health, R.string.share_sport_index, R.string.share_sleep_index } };
	private static final int[] TITLES = { R.string.share_title_step, R.string.share_title_sleep,
			R.string.share_title_weight, R.string.share_title_sport, R.string.share_title_heart,
			R.string.share_title_blood_pressure, R.string.share_title_health };
	private static final String[] BUNDLE_TYPES = { "step", "sleep", "heart", "bloodPressure" };
	/**
	 * Maps each BUNDLE_TYPES entry to its row in the flat tables, so heart maps to 4.
	 */
	private static final int[] BUNDLE_TYPE_INDEX = { 0, 1, 4, 5 };
	/**
	 * Entry i of a row takes label i of the mapped FLAT_LABELS row, so averageHearts gets
	 * share_ave.
	 */
	private static final String[][] BUNDLE_KEYS = { { "step" },
			{ "totalSleeps", "deepSleeps", "lightSleeps", "awakeSleeps" }, { "averageHearts", "maxHearts", "minHearts" },
			{ "BloodPressure_Max", "BloodPressure_Min" } };

	private String figures;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_data_share);
		// A launch without extras gets an empty bundle, so the page shows no title, date or
		// figures.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		Object type = extras.get("type");
		int index = -1;
		String date;
		Bundle values;
		String[] keys = new String[0];
		if (type instanceof String) {
			values = extras.getBundle("bundle") != null ? extras.getBundle("bundle") : new Bundle();
			date = values.getString("time");
			for (int i = 0; i < BUNDLE_TYPES.length; i++) {
				if (BUNDLE_TYPES[i].equals(type)) {
					index = BUNDLE_TYPE_INDEX[i];
					keys = BUNDLE_KEYS[i];
				}
			}
		} else {
			values = extras;
			date = extras.getString("date");
			// An int outside 0 to 6, or a missing type, leaves index at -1 and no keys.
			if (type instanceof Integer && (Integer) type >= 0 && (Integer) type < TITLES.length) {
				index = (Integer) type;
				keys = FLAT_KEYS[index];
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			// Missing keys are skipped, so a caller may pass only some of the figures.
			if (values.containsKey(keys[i])) {
				Object value = values.get(keys[i]);
				// Only the bundle form sends sleep as minutes, and 135 becomes 2:15.
				if (type instanceof String && index == 1) {
					int minutes = (Integer) value;
					value = String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
				}
				sb.append(getString(FLAT_LABELS[index][i])).append(": ").append(value).append('\n');
			}
		}
		// trim drops the newline after the last line.
		figures = sb.toString().trim();
		// If no known type matched, the title stays empty.
		String title = index >= 0 ? getString(TITLES[index]) : "";
		((TextView) findViewById(R.id.tvShareTitle)).setText(title);
		((TextView) findViewById(R.id.tvShareDate)).setText(date);
		((TextView) findViewById(R.id.tvShareFigures)).setText(figures);
		findViewById(R.id.tvShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenShot.share(AppDataShareActivity.this, figures);
			}
		});
	}
}
