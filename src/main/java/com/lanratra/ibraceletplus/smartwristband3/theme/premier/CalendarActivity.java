/*
 * Shows a CalendarView and writes each picked day into a TextView as a zero-padded date; nothing
 * is stored or returned.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CalendarView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

import java.util.Locale;

/**
 * Calendar opened from the settings tab: a month view that shows the day picked.
 */
public class CalendarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		final TextView tvCalendarDay = (TextView) findViewById(R.id.tvCalendarDay);
		CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView);
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// CalendarView counts months from 0, hence month + 1: month 0 and day 3 print as
				// "-01-03" after the four-digit year. Locale.US keeps the digits ASCII.
				tvCalendarDay.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
			}
		});
	}
}
