/*
 * Shows the sign-up fragment, handing it the episode id from the launching intent.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.SignUpFragment;

public class SignUpActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		String id = getIntent().getStringExtra("com.edl.app.episodeId");
		return SignUpFragment.newInstance(id);
	}
}
