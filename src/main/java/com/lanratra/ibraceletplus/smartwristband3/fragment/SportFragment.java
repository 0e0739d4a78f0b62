package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.Fragment;

/**
 * MainActivity creates this fragment but never shows it; the sport tab shows GpsFragment.
 */
public class SportFragment extends Fragment {
}
