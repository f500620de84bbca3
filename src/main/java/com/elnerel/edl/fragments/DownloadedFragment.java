/*
 * Shows the episodes that EpisodeManager reports as downloaded, reloading them on every resume. A
 * local broadcast receiver, registered in onResume and removed in onPause, handles two kinds of
 * update. Download updates show an info dialog or refill the list in place. Player updates notify
 * the host activity or show a dialog. isInView mirrors the resumed state, so the receiver drops
 * events whenever the screen is not showing.
 */
package com.elnerel.edl.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.adapters.EpisodeListAdapter;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.interfaces.CallbackInterface;
import com.elnerel.edl.models.Episode;

import java.util.ArrayList;

public class DownloadedFragment extends Fragment {

	ListView mDownloadedList;
	EpisodeManager mEpisodeManager;
	Context mContext;
	ArrayList<Episode> mDownloaded;
	EpisodeListAdapter mEpisodeListAdapter;
	private MediaStatusReceiver mReciever;
	private CallbackInterface mCallbacks;
	private boolean isInView;
	TextView mEmptyListView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement CallbackInterface, because the receiver calls it for player
		// status 5.
		mCallbacks = (CallbackInterface) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		getActivity().setTitle("Downloaded");

		mEpisodeManager = EpisodeManager.getEpisodeManager(mContext);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.downloaded_fragment, container, false);
		mDownloadedList = (ListView) v.findViewById(R.id.downloadsList);

		mEmptyListView = (TextView) v.findViewById(android.R.id.empty);
		mDownloadedList.setEmptyView(mEmptyListView);

		// The receiver is created with the view, which the fragment lifecycle always builds before
		// the onResume that registers it.
		mReciever = new MediaStatusReceiver();
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInView = false;
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
				mReciever);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on each resume, so downloads finished while the screen was away are
		// shown.
		mDownloaded = mEpisodeManager.getDownloadedEpisodes();
		setupAdapter();
		IntentFilter intentFilter = new IntentFilter(
				"com.elnerel.edl.actionUpdateMediaPlayer");
		intentFilter.addAction("com.elnerel.edl.actionUpdateListButton");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				mReciever, intentFilter);
		isInView = true;
	}

	/**
	 * Each call creates a new adapter around mDownloaded. When there are no episodes the adapter
	 * is removed, so the list shows its empty view.
	 */
	public void setupAdapter() {
		if (getActivity() == null || mDownloadedList == null)
			return;
		if (mDownloaded.size() != 0) {
			mEpisodeListAdapter = new EpisodeListAdapter(mDownloaded, mContext);
			mDownloadedList.setAdapter(mEpisodeListAdapter);
		} else {
			mDownloadedList.setAdapter(null);
		}
	}

	private class MediaStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("RECIEVED", action);
			if (action.equals("com.elnerel.edl.actionUpdateListButton")) {
				String dialogTitle = "";
				String dialogMessage = "";
				int downloadStatus = intent.getExtras().getInt(
						"com.edl.app.downloadStatus");
				try {
					dialogTitle = intent
							.getStringExtra("com.edl.app.infoTitleKey");
					dialogMessage = intent
							.getStringExtra("com.edl.app.infoMsgKey");
				} catch (NullPointerException e) {

				}

				// Download status 2, and any event while the screen is not in view, is dropped.
				// Status 4 shows the title and message extras in a dialog. Status 3 reloads the
				// downloaded episodes. Any other status does nothing.
				if (!isInView
						|| (downloadStatus == 2)) {
					return;
				} else if (downloadStatus == 4) {
					Helper.showDialog(mContext, dialogTitle, dialogMessage);
					return;
				} else if (downloadStatus == 3) {
					// Refilled in place, since the adapter keeps this list.
					mDownloaded.clear();
					mDownloaded.addAll(mEpisodeManager.getDownloadedEpisodes());
					if (mEpisodeListAdapter != null) {
						mEpisodeListAdapter.notifyDataSetChanged();
					} else {
						// When there is no adapter yet, as when the list was empty before,
						// setupAdapter builds one for the refilled list.
						setupAdapter();
					}
					return;
				}
			} else if (action.equals("com.elnerel.edl.actionUpdateMediaPlayer")) {
				if (!isInView)
					return;
				int playerStatus = intent.getExtras().getInt(
						"com.edl.app.downloadStatus");
				// Player status 5 goes to the host activity, and status 8 shows the info title and
				// message extras in a dialog. Other values do nothing.
				if (playerStatus == 5) {
					mCallbacks.onMediaPlaying(playerStatus);
				}
				if (playerStatus == 8) {
					String mediaInfoTitle = intent
							.getStringExtra("com.edl.app.infoTitleKey");
					String mediaInfoMsg = intent
							.getStringExtra("com.edl.app.infoMsgKey");
					Helper.showDialog(mContext, mediaInfoTitle, mediaInfoMsg);
				}
			}
		}
	}
}
