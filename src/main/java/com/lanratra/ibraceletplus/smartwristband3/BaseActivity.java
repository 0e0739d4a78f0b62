/*
 * Gives every screen the same access to the user's and the band's stored data through the static
 * database helper. getUid and getMacid identify the user and the band, getLastHealth reads a
 * stored health index for a given day, and getHealthHint turns four such numbers into one advice
 * string.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Base of the app's screens: the shared database helper, the current user and band, and the
 * band's health indices. Its onCreate sets no content view, so subclasses may still request
 * window features after super.onCreate.
 */
public class BaseActivity extends FragmentActivity {
	/** The app's database helper; null reaches the helper's shared instance. MainActivity assigns it. */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	protected static final String TAG = "smartwristband3";

	public Activity getActivity() {
		return this;
	}

	public String getUid() {
		// The id stored at login; "" when nobody is logged in, which is also what the login reset
		// writes.
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
	}

	/** The bound band's address without colons, "" when none is bound. */
	public String getMacid() {
		String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		// Stripping the colons gives the form used inside running data keys, such as "device_fw_"
		// + macid.
		return address == null ? "" : address.replace(":", "");
	}

	/**
	 * The band's latest health index of a type, as stored up to the end of the day that lies
	 * day days from today (0 today), or of any day with day -1; 0 when none is stored. Type
	 * 102 holds the sport index, and with second the sleep index; 103 the exercise minutes and
	 * 105 the aerobic minutes, and with second their targets.
	 */
	public double getLastHealth(int day, String uid, String macid, int type, boolean second) {
		Calendar end = Calendar.getInstance();
		// A negative day is clamped to 0, so the window always ends tonight or later; day 1 ends
		// at 23:59:59 tomorrow.
		end.add(Calendar.DAY_OF_YEAR, Math.max(day, 0));
		String sEnd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.getTime()) + " 23:59:59";
		ArrayList<HealthDataHistoryInfoItem> items = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(
				iBraceletplusHelper, type, uid, macid, "1970-01-01 00:00:00", sEnd);
		if (items.isEmpty()) {
			return 0;
		}
		// The last item of the returned list is taken as the newest.
		HealthDataHistoryInfoItem last = items.get(items.size() - 1);
		return second ? last.shrinkvalue : last.value;
	}

	/**
	 * Advice for the weakest part of the day: sleep index, aerobic minutes, exercise as a percent
	 * of its target, and sport index, each against its usual minimum.
	 */
	public String getHealthHint(int sleep, int aerobic, int exercisePercent, int sport) {
		// The checks run in this order, so only the first shortfall is named: sleep 50 with sport
		// 40 yields the sleep hint.
		if (sleep < 60) {
			return getString(R.string.band_health_hint_sleep);
		} else if (sport < 60) {
			return getString(R.string.band_health_hint_sport);
		} else if (exercisePercent < 100) {
			return getString(R.string.band_health_hint_exercise);
		} else if (aerobic < 30) {
			return getString(R.string.band_health_hint_aerobic);
		}
		return getString(R.string.band_health_hint_good);
	}
}
