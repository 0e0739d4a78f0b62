/*
 * Binds a checkbox and a radio group to two running-data keys. Each value is loaded at start and
 * written back as soon as the user changes it; there is no save step.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * Female cycle reminder: the switch ("Enable_female_remider") and the current state
 * ("female_reminder_State": 1 menstruation, 2 pregnant, 3 pregnancy, 4 mummy) that the home card
 * and the main screen read, each stored at once, above a month calendar.
 */
public class FemaleReminderCalendarActivity extends Activity {
	/**
	 * Radio buttons in stored-state order: index i holds the button for state i + 1.
	 */
	private static final int[] STATE_IDS = { R.id.rbMenstruation, R.id.rbPregnant, R.id.rbPregnancy, R.id.rbMummy };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_female_reminder_calendar);
		CheckBox cbFemaleEnable = (CheckBox) findViewById(R.id.cbFemaleEnable);
		cbFemaleEnable.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "Enable_female_remider", "false")));
		cbFemaleEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(null, "Enable_female_remider", String.valueOf(isChecked));
			}
		});
		RadioGroup rgFemaleState = (RadioGroup) findViewById(R.id.rgFemaleState);
		// A stored value outside 1 to 4 leaves no button checked. A non-numeric one makes
		// Integer.valueOf throw NumberFormatException.
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_State", "1"));
		if (state >= 1 && state <= STATE_IDS.length) {
			// check() runs before the listener is attached, so restoring the stored state writes
			// nothing back.
			rgFemaleState.check(STATE_IDS[state - 1]);
		}
		rgFemaleState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button id is mapped back to its 1-based state by a linear search; an
				// id not in STATE_IDS writes nothing.
				for (int i = 0; i < STATE_IDS.length; i++) {
					if (STATE_IDS[i] == checkedId) {
						IBraceletplusSQLiteHelper.addRunningData(null, "female_reminder_State", String.valueOf(i + 1));
					}
				}
			}
		});
	}
}
