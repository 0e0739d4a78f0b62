/*
 * Sets up the sedentary reminder screen by handing BandSettingActivity.init its title, the switch
 * key "Enable_Idle" (off by default), three value keys with their defaults and label strings, and
 * the SetPersonalInfoActivity.INFO_SEDENTARY code.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.os.Bundle;

import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * Sedentary ("idle") reminder, opened from the settings tab: on/off, the interval and the hours
 * it covers.
 */
public class DupSettingAlarmIdleInfoActivity extends BandSettingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three arrays line up by index: Idle_Interval defaults to 60 with the minutes label,
		// Idle_Start_Hour to 9 and Idle_End_Hour to 18.
		init(R.string.setting_idle, "Enable_Idle", "false",
				new String[] { "Idle_Interval", "Idle_Start_Hour", "Idle_End_Hour" }, new String[] { "60", "9", "18" },
				new int[] { R.string.setting_interval_minutes, R.string.setting_from_hour, R.string.setting_until_hour },
				SetPersonalInfoActivity.INFO_SEDENTARY);
	}
}
