/*
 * Hosts the comments list for the episode id from the launching intent, and shows or hides a mini
 * player area through media callbacks. A playing status of 5 or 6 makes the mini player container
 * visible and adds a player fragment if the container holds none. A stop callback removes that
 * fragment and hides the container again. Both paths find the player by its container id.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.elnerel.edl.R;
import com.elnerel.edl.fragments.CommentsListFragment;
import com.elnerel.edl.fragments.MiniPlayerFragment;
import com.elnerel.edl.interfaces.CallbackInterface;

public class CommentsListActivity extends SingleFragmentActivity implements
		CallbackInterface {
	public static final String TAG = CommentsListActivity.class.getSimpleName();

	@Override
	protected Fragment createFragment() {
		String id = getIntent().getStringExtra("com.edl.app.episodeId");
		 return CommentsListFragment.newInstance(id);
	}

	@Override
	public void onEpisodeSelected(String id) {

	}

	@Override
	public void onMediaPlaying(int status) {
		// Any other status leaves the mini player as it is.
		if (status == 5
				|| status == 6) {
			showMiniMediaPlayerFragment(status);
		}

	}

	@Override
	public void onMediaStoped(boolean mediaStop) {
		if (mediaStop) {
			removeMiniMediaPlayerFragment();
		}

	}

	private void showMiniMediaPlayerFragment(int status) {
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		FrameLayout miniPlayerContainerLayout = (FrameLayout) findViewById(R.id.miniPlayerFragmentContainer);
		// The container has to be visible before a player is attached, or the added fragment would
		// not appear.
		if(miniPlayerContainerLayout.getVisibility() == View.GONE){
			miniPlayerContainerLayout.setVisibility(View.VISIBLE);
		}
		Fragment oldMiniMediaPlayer = fm
				.findFragmentById(R.id.miniPlayerFragmentContainer);
		// An existing player is kept, so repeated status callbacks do not stack player fragments.
		if (oldMiniMediaPlayer == null) {
			Fragment newMiniPlayer = MiniPlayerFragment.newInstance(status);
			ft.add(R.id.miniPlayerFragmentContainer, newMiniPlayer);
			ft.commit();
		} else {
			ft.commit();
		}
	}

	private void removeMiniMediaPlayerFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldMiniPlayer = fm
				.findFragmentById(R.id.miniPlayerFragmentContainer);
		if (oldMiniPlayer != null) {
			ft.remove(oldMiniPlayer);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			Log.i(TAG, "remove player ui");
			ft.commit();
		}

		// The container is hidden even when no player fragment was found, so the area collapses in
		// either case.
		FrameLayout miniPlayerContainerLayout = (FrameLayout) findViewById(R.id.miniPlayerFragmentContainer);
		if(miniPlayerContainerLayout.getVisibility() == View.VISIBLE){
			miniPlayerContainerLayout.setVisibility(View.GONE);
		}
		
	}
}
