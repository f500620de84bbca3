/*
 * Main screen: a navigation drawer switches the main container between the episode list, active
 * downloads and downloaded items, and a mini player area is shown or hidden through media
 * callbacks. A drawer tap only stores the chosen switch as a pending runnable and closes the
 * drawer; the close callback then posts it to the handler, so the swap happens once the drawer is
 * shut. On start, an optional download-status intent extra picks the first fragment. Every switch
 * goes through loadFragment, which replaces whatever occupies the main container.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.elnerel.edl.R;
import com.elnerel.edl.adapters.DrawerListAdapter;
import com.elnerel.edl.fragments.DownloadedFragment;
import com.elnerel.edl.fragments.DownloadsFragment;
import com.elnerel.edl.fragments.EpisodeListFragment;
import com.elnerel.edl.fragments.MiniPlayerFragment;
import com.elnerel.edl.interfaces.CallbackInterface;
import com.elnerel.edl.models.DrawerItem;

import java.util.ArrayList;

public class EpisodeListActivity extends ActionBarActivity implements
		CallbackInterface {
	public static String TAG = EpisodeListActivity.class.getSimpleName();

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private String[] mDrawerListEntries;
	private ArrayList<DrawerItem> mDrawerItems;

	/**
	 * Fragment switch chosen in the drawer, held until the drawer has closed; null while none is
	 * waiting.
	 */
	private Runnable mPendingRunnable;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run there.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_fragment_container_with_drawer);

		mHandler = new Handler();

		// Order matters: the click listener maps positions 0, 1 and 2 to these three entries.
		mDrawerItems = new ArrayList<DrawerItem>();
		mDrawerItems.add(new DrawerItem("Episode List",
				R.drawable.ic_action_view_as_list));
		mDrawerItems.add(new DrawerItem("Active Downloads",
				R.drawable.ic_action_download));
		mDrawerItems.add(new DrawerItem("Downloaded",
				R.drawable.ic_action_save));


		// Find the DrawerLayout Widget
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		DrawerListAdapter adapter = new DrawerListAdapter(mDrawerItems, this);
		mDrawerList.setAdapter(adapter);

		// The toggle ties the action bar home button to the drawer and refreshes the options menu
		// when the drawer opens or closes.
		mDrawerToggle = new ActionBarDrawerToggle(
				this, // Context Reference
				mDrawerLayout, // Drawer Layout Object
				R.string.desc_open_drawer, // Open drawer description
				R.string.desc_close_drawer // Close drawer description
		) {

			@Override
			public void onDrawerClosed(View view) { // Describe what happens when
													// drawer is closed
				invalidateOptionsMenu();

				// Run the fragment switch chosen in the drawer once, after it has closed
				if (mPendingRunnable != null) {
					mHandler.post(mPendingRunnable);
					// Cleared so a later close without a new tap does not repeat the switch.
					mPendingRunnable = null;
				}

			}

			@Override
			public void onDrawerOpened(View drawerView) { // Describe what
															// happens when
															// drawer is open
				invalidateOptionsMenu();

			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle); // Add toggle to drawer
														// layout

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Each branch only stores the switch and closes the drawer; a position outside 0
				// to 2 does nothing.
				if (position == 0) {

					Log.i("DRAWER", "You clicked Now Playing");

					mPendingRunnable = new Runnable() {
						public void run() {
							loadFragment(new EpisodeListFragment());
						}
					};
					// Close the drawer
					mDrawerLayout.closeDrawer(mDrawerList);

				} else if (position == 1) {
					Log.i("DRAWER", "You clicked Downloads");

					mPendingRunnable = new Runnable() {
						public void run() {
							loadFragment(new DownloadsFragment());
						}
					};
					// Highlight the selected item and close the drawer
					mDrawerList.setSelection(position);
					mDrawerLayout.closeDrawer(mDrawerList);
				}
				else if (position == 2) {

					mPendingRunnable = new Runnable() {
						public void run() {
							 loadFragment(new DownloadedFragment());
						}
					};
					// Close the drawer
					mDrawerLayout.closeDrawer(mDrawerList);

				}
			}
		});
		// Shows the home button that onOptionsItemSelected hands to the drawer toggle.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The download-status extra picks the first fragment: 1 opens active downloads, 3 the
		// downloaded list and 11 the episode list, while any other value loads nothing; without
		// the extra the episode list is shown.
		if (getIntent() != null
				&& getIntent().hasExtra("com.edl.app.downloadStatus")) {
			int status = getIntent().getIntExtra("com.edl.app.downloadStatus", 0);
			if (status == 1) {
				loadFragment(new DownloadsFragment());
			} else if (status == 3) {
				 loadFragment(new DownloadedFragment());

			} else if (status == 11) {
				loadFragment(new EpisodeListFragment());
			}
		} else {
			loadFragment(new EpisodeListFragment());
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the state of DrawerToggle after onRestoreInstanceState when
		// App already active
		mDrawerToggle.syncState();
		Log.i("DRAWER", "OnPost Called");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes a home button tap to open or close the drawer; other items get the
		// default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) { // Activate Drawer
															// Toggle if Tapped
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes any fragment already in the main container and adds the given one in a single
	 * transaction, so only the latest choice is shown.
	 */
	private void loadFragment(Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFragment = fm
				.findFragmentById(R.id.mainFragmentContainer);
		if (oldFragment != null) {
			ft.remove(oldFragment);
		}
		ft.add(R.id.mainFragmentContainer, fragment);
		ft.commit();
	}

	public void onEpisodeSelected(String id) {

	}

	@Override
	public void onMediaPlaying(int status) {
		// Only status 5 shows the mini player on this screen; every other value is ignored.
		if (status == 5) {
			showMiniMediaPlayerFragment(status);
		}

	}

	@Override
	public void onMediaStoped(boolean mediaStop) {
		if (mediaStop) {
			removeMiniMediaPlayerFragment();
		}

	}

	/**
	 * Makes the mini player container visible and adds a player for the status only when the
	 * container holds none; an existing player is left untouched.
	 */
	private void showMiniMediaPlayerFragment(int status) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		FrameLayout miniPlayerContainerLayout = (FrameLayout) findViewById(R.id.miniPlayerFragmentContainer);
		if (miniPlayerContainerLayout.getVisibility() == View.GONE) {
			miniPlayerContainerLayout.setVisibility(View.VISIBLE);
		}
		Fragment oldMiniMediaPlayer = fm
				.findFragmentById(R.id.miniPlayerFragmentContainer);
		if (oldMiniMediaPlayer != null) {

			ft.commit();
		} else {
			Fragment newMiniPlayer = MiniPlayerFragment.newInstance(status);
			ft.add(R.id.miniPlayerFragmentContainer, newMiniPlayer);
			ft.commit();
		}
	}

	private void removeMiniMediaPlayerFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldMiniPlayer = fm
				.findFragmentById(R.id.miniPlayerFragmentContainer);
		// Removal also requires the fragment to be added, and the container is hidden afterwards
		// whether or not anything was removed.
		if (oldMiniPlayer != null && oldMiniPlayer.isAdded()) {

			ft.remove(oldMiniPlayer);
			Log.i(TAG, "Removed Mini Fragment");
			ft.commit();
		}

		FrameLayout miniPlayerContainerLayout = (FrameLayout) findViewById(R.id.miniPlayerFragmentContainer);
		if (miniPlayerContainerLayout.getVisibility() == View.VISIBLE) {
			miniPlayerContainerLayout.setVisibility(View.GONE);
		}
	}
}
