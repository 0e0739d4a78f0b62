/*
 * Shows every selectable sport as a checkable row, checks the rows found in the stored choice, and
 * writes the checked ids back on save. Row i is labelled from SportAttr.iaUiText[i] and stands for
 * iaUiId[i], so the two arrays must keep the same length and order.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportAttr;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the sports the band offers, opened from CustomizeUiActivity's GPS row. The choice is
 * stored as "Customize_Ui_sport", the sport ids each followed by "_" (e.g. "15_11_10_"), which
 * CustomizeUiActivity shows and setCustomUi() sends.
 */
public class GpsSelectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_select);
		final ListView lvSports = (ListView) findViewById(R.id.lvSports);
		String[] names = new String[SportAttr.iaUiText.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = getString(SportAttr.iaUiText[i]);
		}
		lvSports.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		// With the default "15_11_10_", split gives 15, 11 and 10, because it drops the trailing
		// empty piece. An empty stored value gives one empty string, so no row is checked.
		List<String> chosen = Arrays.asList(
				IBraceletplusSQLiteHelper.getRunningData(null, "Customize_Ui_sport", "15_11_10_").split("_"));
		for (int i = 0; i < SportAttr.iaUiId.length; i++) {
			lvSports.setItemChecked(i, chosen.contains(String.valueOf(SportAttr.iaUiId[i])));
		}
		findViewById(R.id.tvSportsSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ids are written in list order, not in the order they were clicked; with nothing
				// checked, an empty string is stored.
				StringBuilder sports = new StringBuilder();
				for (int i = 0; i < SportAttr.iaUiId.length; i++) {
					if (lvSports.isItemChecked(i)) {
						sports.append(SportAttr.iaUiId[i]).append('_');
					}
				}
				IBraceletplusSQLiteHelper.addRunningData(null, "Customize_Ui_sport", sports.toString());
				finish();
			}
		});
	}
}
