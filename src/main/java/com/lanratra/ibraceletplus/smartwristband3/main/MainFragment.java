/*
 * Two public static key strings that other screens use to put extras into, and read them from, the
 * same intent; the class adds no behaviour to Fragment.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.app.Fragment;

/**
 * Holds the extra keys MainHistoryActivity reads: the page to open (1 to 6) and, for page 5, the
 * sport type. The values equal CalorieActivity's copies, which start the same screen.
 */
public class MainFragment extends Fragment {
	/**
	 * Both fields are non-final, so any code can reassign them, and writer and reader must then
	 * agree on the new value.
	 */
	public static String MainFragment_MORE_LAYOUT = "mainfragment_more_layout";
	public static String MainFragment_SPORT_TYPE = "MainFragment_SPORT_TYPE";
}
