/*
 * Loads four text fields and a gender choice from running data; on save it checks and stores them,
 * then sends the profile on. KEYS, DEFAULTS and FIELDS are parallel arrays read at the same index,
 * so an entry added to one must be added to all three. The server update runs on a thread when a
 * passport is stored. setPersonalInfo() is called directly when the band state is 2.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * The user's profile, opened by MainActivity for result 2: nickname, gender ("1" male, "0"
 * female), height, weight and birthday, stored as running data on save and sent to a connected
 * band and, when logged in, to the member server. The caller then shows the new nickname.
 */
public class PersonInfoActivity extends BleFragmentActivity {
	private static final String[] KEYS = { "nickname", "Height", "Weight", "Birthday" };
	private static final String[] DEFAULTS = { "", "170", "60", "1990-01-01" };
	private static final int[] FIELDS = { R.id.etNickname, R.id.etHeight, R.id.etWeight, R.id.etBirthday };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		for (int i = 0; i < KEYS.length; i++) {
			((EditText) findViewById(FIELDS[i])).setText(IBraceletplusSQLiteHelper.getRunningData(null, KEYS[i], DEFAULTS[i]));
		}
		final RadioGroup rgGender = (RadioGroup) findViewById(R.id.rgGender);
		// Any stored value other than "0", including the default "1", selects male.
		rgGender.check("0".equals(IBraceletplusSQLiteHelper.getRunningData(null, "Gender", "1")) ? R.id.rbFemale : R.id.rbMale);
		findViewById(R.id.tvPersonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < KEYS.length; i++) {
					String value = ((EditText) findViewById(FIELDS[i])).getText().toString().trim();
					// the birthday is read as "yyyy-MM-dd" when the profile goes to the band
					if (i == 0 || (i < 3 ? value.length() > 0 : value.matches("\\d{4}-\\d{2}-\\d{2}"))) {
						IBraceletplusSQLiteHelper.addRunningData(null, KEYS[i], value);
					}
				}
				IBraceletplusSQLiteHelper.addRunningData(null, "Gender",
						rgGender.getCheckedRadioButtonId() == R.id.rbFemale ? "0" : "1");
				// Without a stored passport nothing is sent to the server.
				if (IBraceletplusSQLiteHelper.getRunningData(null, "passport", "").length() > 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							WizardActivity.updateUserInfo();
						}
					}).start();
				}
				// A getState() of 2 counts as connected here, as in BandSettingActivity; otherwise
				// the profile is only stored locally.
				if (getState() == 2) {
					setPersonalInfo();
				}
				// The result is RESULT_OK even when some fields were rejected.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
