/*
 * Shows the sign-in fragment, handing it the episode id from the launching intent.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.SigninFragment;

public class SigninActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		String id = getIntent().getStringExtra("com.edl.app.episodeId");
		return SigninFragment.newInstance(id);
	}

}
