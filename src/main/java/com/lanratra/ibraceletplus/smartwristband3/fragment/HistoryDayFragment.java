/*
 * Shared base of the day pages. It reads the user id and band address once and builds the day
 * navigation. On each day change it calls the subclass's load with the day as yyyy-MM-dd and an
 * empty list. load fills that list, the share fields and the chart, and returns the summary that
 * show then displays above the list.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A page of MainHistoryActivity: the stored history of one kind for one day, today at first, with
 * buttons to the day before and after. The page puts its day into MainHistoryActivity.recordTime
 * and its figures into the activity's share fields.
 */
abstract class HistoryDayFragment extends Fragment {
	protected final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Starts at the current time and only its date part is used; the buttons move it one day at a
	 * time, and Calendar rolls months and years over.
	 */
	protected final Calendar day = Calendar.getInstance();
	protected MainHistoryActivity history;
	protected String uid;
	protected String macid;
	protected ViewGroup chart;
	private TextView tvHistoryDay, tvHistorySummary;
	private ArrayAdapter<String> records;

	/** Reads the day's data, fills the share fields, adds one line per record and returns the summary. */
	protected abstract String load(String date, List<String> lines);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_day, container, false);
		history = (MainHistoryActivity) getActivity();
		uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
		// Colons are removed, so 12:34:56:78:9A:BC becomes 123456789ABC; with no band address the
		// id is empty.
		macid = item.getBleDeviceAddress() == null ? "" : item.getBleDeviceAddress().replaceAll(":", "");
		tvHistoryDay = (TextView) view.findViewById(R.id.tvHistoryDay);
		tvHistorySummary = (TextView) view.findViewById(R.id.tvHistorySummary);
		chart = (ViewGroup) view.findViewById(R.id.llHistoryChart);
		records = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		((ListView) view.findViewById(R.id.lvHistoryRecords)).setAdapter(records);
		view.findViewById(R.id.tvHistoryPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				day.add(Calendar.DAY_OF_MONTH, -1);
				show();
			}
		});
		view.findViewById(R.id.tvHistoryNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				day.add(Calendar.DAY_OF_MONTH, 1);
				show();
			}
		});
		show();
		return view;
	}

	private void show() {
		String date = sdfDay.format(day.getTime());
		// Written on every change, so the activity always holds the day now shown.
		MainHistoryActivity.recordTime = date;
		tvHistoryDay.setText(date);
		List<String> lines = new ArrayList<String>();
		// load runs before the adapter is refilled, so lines is complete when addAll copies it.
		tvHistorySummary.setText(load(date, lines));
		records.clear();
		records.addAll(lines);
	}

	/**
	 * Ignores its argument and works from day, so the result is right only for a date formatted
	 * from day, as show passes.
	 */
	protected String nextDay(String date) {
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		return sdfDay.format(next.getTime());
	}

	/** Minutes one stored record stands for: 1 on the one-minute bands, otherwise 10. */
	protected int recordMinutes() {
		// The stored firmware id is hex text. Once decoded, it must be exactly 12 characters and
		// pass IsOneMinute to count as a one-minute band.
		String version = SysUtils.hexStr2Str(IBraceletplusSQLiteHelper.getRunningData(null, "device_fw_" + macid, ""));
		return version != null && version.length() == 12 && MatchUtil.IsOneMinute(version) ? 1 : 10;
	}

	protected static String hm(int minutes) {
		// For example, 135 gives 2:15; hours are not capped at 24.
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}

	protected static String kcal(float calories) {
		// Divides by 1000 and rounds to one decimal, so 12345 gives 12.3.
		return String.format(Locale.US, "%.1f", calories / 1000f);
	}

	/** "HH:mm" of a "yyyy-MM-dd HH:mm:ss" record time. */
	protected static String time(String datetime) {
		// Takes characters 11 to 15; shorter text comes back unchanged, and null comes back as
		// "null".
		return datetime != null && datetime.length() >= 16 ? datetime.substring(11, 16) : String.valueOf(datetime);
	}
}
