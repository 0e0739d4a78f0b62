/*
 * Sets up the sleep screen by handing BandSettingActivity.init its title, the switch
 * "Enable_Auto_Sleep" (on by default), two hour keys with defaults and labels, and INFO_PERSONAL.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.os.Bundle;

import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * Sleep preferences, opened from more settings: automatic sleep tracking and its hours.
 */
public class DupSettingAutoSleepInfoActivity extends BandSettingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Index 0 of each array is the start hour (22) and index 1 the end hour (7), so the
		// default span crosses midnight.
		init(R.string.setting_auto_sleep, "Enable_Auto_Sleep", "true",
				new String[] { "Auto_Sleep_Start_Hour", "Auto_Sleep_End_Hour" }, new String[] { "22", "7" },
				new int[] { R.string.setting_from_hour, R.string.setting_until_hour },
				SetPersonalInfoActivity.INFO_PERSONAL);
	}
}
