/*
 * Configures one band setting by handing BandSettingActivity its title, switch key and two hour
 * fields; storage, layout and writing to the band all happen there.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.os.Bundle;

import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.BandSettingActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.SetPersonalInfoActivity;

/**
 * Do-not-disturb mode, opened from more settings for result 102: on/off and its hours.
 */
public class AaronLiModeActivity extends BandSettingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The switch defaults to off and the hours to 22 and 7. Keys, defaults and labels are
		// matched by position, so the three arrays must stay the same length.
		init(R.string.setting_do_not_disturb, "Enable_AaronLi_Mode", "false",
				new String[] { "AaronLi_Start_Hour", "AaronLi_End_Hour" }, new String[] { "22", "7" },
				new int[] { R.string.setting_from_hour, R.string.setting_until_hour },
				SetPersonalInfoActivity.INFO_PERSONAL);
	}
}
