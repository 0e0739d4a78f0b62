/*
 * Shows a fixed layout and nothing else; it reads no data and sets no result.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.Activity;
import android.os.Bundle;

import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * Help (SOS) record screen opened from more settings. Nothing in the app records help calls, so it
 * says that there are none.
 */
public class HelpRecordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Whatever the screen says comes from this layout; no view is changed in code.
		setContentView(R.layout.activity_help_record);
	}
}
