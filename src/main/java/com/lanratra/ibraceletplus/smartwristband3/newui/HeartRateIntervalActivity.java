/*
 * Sets up a single band setting through BandSettingActivity: a switch and one number field, stored
 * and sent to the band by the base class.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.os.Bundle;

import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.BandSettingActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.SetPersonalInfoActivity;

/**
 * Automatic heart-rate test, opened from more settings: on/off and the minutes between tests.
 */
public class HeartRateIntervalActivity extends BandSettingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The switch defaults to off and the interval to 10. The key, default and label arrays are
		// matched by index.
		init(R.string.setting_auto_heart_test, "Enable_Auto_Heart_Test", "false",
				new String[] { "Auto_Heart_Test_Interval" }, new String[] { "10" },
				new int[] { R.string.setting_interval_minutes }, SetPersonalInfoActivity.INFO_PERSONAL);
	}
}
