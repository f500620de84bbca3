/*
 * Shows the replies fragment for the comment id carried in the launching intent's noteID extra.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.RepliesFragment;

public class RepliesActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		String commentID = getIntent().getStringExtra("noteID");
		return RepliesFragment.newInstance(commentID);
	}

}
