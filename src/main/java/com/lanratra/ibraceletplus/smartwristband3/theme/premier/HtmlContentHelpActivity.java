/*
 * Picks a title and body text from the "type" extra and fills both into the layout and the window
 * title, formatting the body with the "fw" extra.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.R;

/**
 * Help page opened from HtmlContentActivity: "type" 1 is the user manual and 2 to 4 the three
 * solution pages, written for the band model given as "fw".
 */
public class HtmlContentHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_content_help);
		// A missing "type" extra falls back to 1, the user manual.
		int type = getIntent().getIntExtra("type", 1);
		String fw = getIntent().getStringExtra("fw");
		// Solution pages count from 1: type 3, for example, gives the solution title formatted
		// with 2, and the same number goes into the body.
		String title = type == 1 ? getString(R.string.help_user_manual) : getString(R.string.help_solution, type - 1);
		setTitle(title);
		((TextView) findViewById(R.id.tvHelpTitle)).setText(title);
		((TextView) findViewById(R.id.tvHelpContent)).setText(type == 1
				? getString(R.string.help_user_manual_text, fw)
				: getString(R.string.help_solution_text, type - 1, fw));
	}
}
