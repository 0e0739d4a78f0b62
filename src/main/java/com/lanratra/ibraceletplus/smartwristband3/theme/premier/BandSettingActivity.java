/*
 * Base for simple band settings. A subclass calls init() from onCreate with parallel arrays of
 * keys, defaults and labels, and init() builds one numeric EditText per key under the switch. The
 * fields and keys arrays stay index-aligned and are shared with save(), which reads them when Save
 * is tapped. init() must run before any click, since save() relies on the state it sets.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * A band setting made of a switch and a few numbers, each kept as running data. Save stores them
 * and, with the band connected, writes them to it through setPersonalInfo(), whose progress and
 * result SetPersonalInfoActivity shows; the result to the caller is RESULT_OK.
 */
public abstract class BandSettingActivity extends BleFragmentActivity {
	private String switchKey;
	private String[] keys;
	private EditText[] fields;
	private CheckBox cbSettingEnable;

	/** Called from the subclass's onCreate after super.onCreate. */
	protected void init(int title, String switchKey, String switchDefault, String[] keys, String[] defaults,
			int[] labels, final int infoType) {
		// Because init() sets the content view, the subclass must not set its own layout.
		setContentView(R.layout.activity_band_setting);
		setTitle(title);
		this.switchKey = switchKey;
		this.keys = keys;
		cbSettingEnable = (CheckBox) findViewById(R.id.cbSettingEnable);
		cbSettingEnable.setText(title);
		// Boolean.valueOf yields true only for "true" in any letter case, so any other stored text
		// shows the switch off.
		cbSettingEnable.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, switchKey, switchDefault)));
		LinearLayout llSettingFields = (LinearLayout) findViewById(R.id.llSettingFields);
		// keys, defaults and labels are read at the same index, so defaults and labels must be at
		// least as long as keys.
		fields = new EditText[keys.length];
		for (int i = 0; i < keys.length; i++) {
			TextView label = new TextView(this);
			label.setText(labels[i]);
			llSettingFields.addView(label);
			fields[i] = new EditText(this);
			// TYPE_CLASS_NUMBER without the signed or decimal flags limits typing to plain digits.
			fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			fields[i].setText(IBraceletplusSQLiteHelper.getRunningData(null, keys[i], defaults[i]));
			llSettingFields.addView(fields[i]);
		}
		findViewById(R.id.tvSettingSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(infoType);
			}
		});
	}

	private void save(int infoType) {
		// The switch is always stored. A field left empty keeps its previous value instead of
		// storing an empty one.
		IBraceletplusSQLiteHelper.addRunningData(null, switchKey, String.valueOf(cbSettingEnable.isChecked()));
		for (int i = 0; i < keys.length; i++) {
			String value = fields[i].getText().toString().trim();
			if (value.length() > 0) {
				IBraceletplusSQLiteHelper.addRunningData(null, keys[i], value);
			}
		}
		// The result is RESULT_OK whether or not the band is connected.
		setResult(RESULT_OK);
		if (getState() == 2) {
			// The progress screen is started before setPersonalInfo(), so it is in place to show
			// the progress and result of the write for infoType.
			startActivity(new Intent(this, SetPersonalInfoActivity.class).putExtra(SetPersonalInfoActivity.infoTypeKey, infoType));
			setPersonalInfo();
		} else {
			Toast.makeText(this, R.string.app_device_disconnected, Toast.LENGTH_SHORT).show();
		}
		// The screen closes in both cases; with no connection the values are only stored locally.
		finish();
	}
}
