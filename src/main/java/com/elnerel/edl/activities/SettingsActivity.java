/*
 * Shows the settings preference fragment in its own layout, with an up arrow in the action bar on
 * newer platform versions.
 */
package com.elnerel.edl.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.elnerel.edl.R;
import com.elnerel.edl.fragments.SettingsFragment;

public class SettingsActivity extends ActionBarActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_container);
		// The up arrow is enabled only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTheme(R.style.SettingsTextColor);
		// Replace rather than add, so recreating the screen swaps out the restored settings
		// fragment instead of stacking a second one.
		getFragmentManager().beginTransaction()
				.replace(R.id.prefrenceFrame, new SettingsFragment()).commit();
	}

}
