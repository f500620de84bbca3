/*
 * Shows the episodes that are downloading and refreshes their progress rows until each one
 * finishes. The list is taken once in onCreate. onCreateView attaches the adapter and starts one
 * polling thread per episode. Each thread posts setProgressText to a main-thread Handler, so the
 * adapter is always refreshed on the UI thread. A finished episode is removed from the shared list
 * on that same thread.
 */
package com.elnerel.edl.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.adapters.DownloadsListAdapter;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.models.Episode;

import java.util.ArrayList;

public class DownloadsFragment extends Fragment {
	ListView mDownloadList;
	EpisodeManager mEpisodeManager;
	Context mContext;
	ArrayList<Episode> mDownloads;
	DownloadsListAdapter mDownloadAdapter;
	Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		getActivity().setTitle("Downloading");

		// This Handler is created on the main thread in onCreate, so runnables posted to it from
		// the polling threads run there.
		mHandler = new Handler();

		mEpisodeManager = EpisodeManager.getEpisodeManager(mContext);
		mDownloads = mEpisodeManager.getCurrentlyDownloading();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.downloads_fragment, container, false);
		mDownloadList = (ListView) v.findViewById(R.id.downloadsList);

		TextView emptyListView = (TextView) v.findViewById(android.R.id.empty);
		mDownloadList.setEmptyView(emptyListView);

		setupAdapter();

		// One polling thread is started per episode. With no episodes none start, so
		// setProgressText is never posted while no adapter exists.
		for (Episode m : mDownloads) {
			updateProgress(m.getId());
		}

		return v;
	}

	/**
	 * This runnable runs only on the main thread, either through the Handler or from a runnable
	 * already posted there.
	 */
	Runnable setProgressText = new Runnable() {

		@Override
		public void run() {
			mDownloadAdapter.notifyDataSetChanged();
		}
	};

	// Polls the download state every 500 ms and drops the episode from the list once it is downloaded
	private void updateProgress(final String id) {

		Thread updateProgress = new Thread(new Runnable() {

			@Override
			public void run() {

				while (mEpisodeManager.isEpisodeDowloading(id)) {
					mHandler.post(setProgressText);
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}

				// An episode leaves the list only when it reports downloaded. If polling ends any
				// other way, it stays. It leaves on the main thread, where the adapter reads the
				// list, and the adapter is told at once.
				if (mEpisodeManager.getEpisode(id).isDownloaded()) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Episode toRemove = null;
							// If several entries share the id, the last one found is the one
							// removed, and each poll thread removes at most one entry.
							for (Episode e : mDownloads) {
								if (e.getId().equals(id)) {
									toRemove = e;
								}
							}
							if (toRemove != null) {
								mDownloads.remove(toRemove);
								setProgressText.run();
							}
						}
					});
				}
			}
		});
		updateProgress.start();
	}

	/**
	 * The adapter is created only when episodes exist. Otherwise the list has no adapter and shows
	 * its empty view.
	 */
	public void setupAdapter() {
		if (getActivity() == null || mDownloadList == null)
			return;
		if (mDownloads.size() != 0) {
			mDownloadAdapter = new DownloadsListAdapter(mDownloads, mContext);
			mDownloadList.setAdapter(mDownloadAdapter);
		} else {
			mDownloadList.setAdapter(null);
		}
	}
}
