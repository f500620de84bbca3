/*
 * Hosts an AboutFragment as the only fragment of the shared single-fragment container screen.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.AboutFragment;

public class AboutActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new AboutFragment();
	}

}
