/*
 * Hosts the downloads fragment inside the shared single-fragment container screen.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.DownloadsFragment;

public class DownloadsActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new DownloadsFragment();
	}

}
