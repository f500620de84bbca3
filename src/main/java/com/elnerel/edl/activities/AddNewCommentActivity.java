/*
 * Shows the add-comment fragment for the episode id and track timestamp taken from the launching
 * intent; a missing timestamp becomes 0.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.AddNewCommentFragment;

public class AddNewCommentActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		String id = getIntent().getStringExtra("com.edl.app.episodeId");
		int time = getIntent().getIntExtra("trackTimeStamp", 0);
		return AddNewCommentFragment.newInstance(id, time);
	}

}
