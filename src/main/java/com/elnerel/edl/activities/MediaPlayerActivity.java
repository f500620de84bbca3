/*
 * Shows the media player fragment for the episode id taken from the launching intent.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;

import com.elnerel.edl.fragments.MediaPlayerFragment;

public class MediaPlayerActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		String id = getIntent().getStringExtra("com.edl.app.episodeId");
		return MediaPlayerFragment.newInstance(id);
	}

}
