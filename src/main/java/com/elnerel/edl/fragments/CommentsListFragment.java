/*
 * Lists the comments of one episode and opens RepliesActivity when a comment is tapped. onCreate
 * keeps the instance across configuration changes, loads the episode to set the title, and takes
 * the comment list from CommentsManager. onResume either requests the episode's comments or, when
 * comments are already held, asks for each one's reply count. Results return through the
 * fragment's Handler to handleMessage, which builds or refreshes the adapter through setupAdapter.
 * On error, handleMessage turns the empty view into a tap-to-retry control. A local broadcast
 * receiver, active only between onResume and onPause, forwards player status 5 to the host
 * activity.
 */
package com.elnerel.edl.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.RepliesActivity;
import com.elnerel.edl.adapters.CommentsListAdapter;
import com.elnerel.edl.controller.CommentsManager;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.interfaces.CallbackInterface;
import com.elnerel.edl.models.Comment;
import com.elnerel.edl.models.Episode;

import java.util.ArrayList;

public class CommentsListFragment extends Fragment implements Handler.Callback {

	public static final String TAG = CommentsListFragment.class.getSimpleName();
	private CallbackInterface mCallbacks;
	private String episodeID;
	private EpisodeManager mEpisodeManager;
	private CommentsManager mCommentsManager;
	private ProgressBar mProgressBar;
	private ListView mCommentsList;
	private ArrayList<Comment> mComments;
	private Episode mEpisode;
	private CommentsListAdapter mCommentsAdapter;
	private Context mContext;
	private Handler mHandler;
	private CommentsFragmentReciever mCommentsFragmentReciever;
	private int mMediaPlayerStatus;
	private TextView mEmptyListView;

	public static CommentsListFragment newInstance(String mId) {
		Bundle args = new Bundle();
		args.putString("com.edl.app.episodeId", mId);
		CommentsListFragment fragment = new CommentsListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public CommentsListFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement CallbackInterface, or this cast throws
		// ClassCastException on attach.
		mCallbacks = (CallbackInterface) activity;
		// A retained instance is attached to each new activity, which is the one to use.
		mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver is registered here and removed in onPause, so player broadcasts reach this
		// screen only while it is resumed.
		IntentFilter intentFilter = new IntentFilter(
				"com.elnerel.edl.actionUpdateMediaPlayer");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				mCommentsFragmentReciever, intentFilter);

		// The current player status is pushed to the activity on every resume, because broadcasts
		// sent while paused were not received.
		mMediaPlayerStatus = mEpisodeManager.getAudioPlayerStatus();

		Log.i(TAG, "STATUS IS: " + mMediaPlayerStatus);

		mCallbacks.onMediaPlaying(mMediaPlayerStatus);

		// A non-empty list means comments are already held, so only reply counts are requested. An
		// empty list triggers a full fetch, and its code 1 result then requests the counts.
		// Example: with three comments held, three reply-count requests go out and no comment
		// fetch is made.
		if (mComments.size() != 0) {
			for (Comment n : mComments) {
				mCommentsManager.getCommentRepliesCount(n.getId(),
						n.getTrackTimeStamp(), mHandler);
			}
		} else {
			mCommentsManager.getEpisodeComments(episodeID, mHandler);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
				mCommentsFragmentReciever);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps mComments, mCommentsAdapter and mHandler when the activity
		// is recreated, so onCreate runs only once and onCreateView can reuse the adapter.
		setRetainInstance(true);
		mContext = getActivity();
		mHandler = new Handler(this);
		episodeID = getArguments().getString("com.edl.app.episodeId");

		mEpisodeManager = EpisodeManager.getEpisodeManager(mContext);
		mEpisode = mEpisodeManager.getEpisode(episodeID);
		// getEpisode must find this id, because the title is read from its result immediately.
		getActivity().setTitle(mEpisode.getTitle());

		mCommentsManager = CommentsManager.getCommentsManager(mContext);
		mComments = mCommentsManager.getAllComments();

		// Comments held by the manager are cleared whenever any are present, before this screen
		// requests its own.
		if (mComments.size() > 0) {
			mCommentsManager.clearCommentsList();
		}
		mCommentsFragmentReciever = new CommentsFragmentReciever();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.comments_fragment, container, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (NavUtils.getParentActivityIntent(getActivity()) != null) {
				ActionBarActivity ac = (ActionBarActivity) getActivity();
				ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		mProgressBar = (ProgressBar) v
				.findViewById(R.id.notesListProgress_bar);
		// The spinner stays visible until setupAdapter or an error result hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		mCommentsList = (ListView) v.findViewById(R.id.notesList);
		mEmptyListView = (TextView) v.findViewById(android.R.id.empty);
		mCommentsList.setEmptyView(mEmptyListView);
		// A retained instance keeps its adapter when its view is made again; the new list shows it.
		if (mCommentsAdapter != null) {
			mCommentsList.setAdapter(mCommentsAdapter);
			mProgressBar.setVisibility(View.GONE);
		}
		mCommentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// The tapped row's Comment comes from the adapter, and only its id is passed on,
				// under the key noteID.
				Comment nt = (Comment) mCommentsList.getItemAtPosition(index);
				Intent oneNote = new Intent(mContext, RepliesActivity.class);
				oneNote.putExtra("noteID", nt.getId());
				mContext.startActivity(oneNote);
			}
		});
		return v;
	}

	/**
	 * Returns early when there is no activity or list view, such as when a result arrives after
	 * detaching or before onCreateView. The adapter is created once around mComments, and later
	 * calls only notify it. A null list leaves the view without an adapter. An empty list sets the
	 * no-comments text on the empty view.
	 */
	public void setupAdapter() {
		if (getActivity() == null || mCommentsList == null)
			return;

		if (mCommentsAdapter == null) {
			if (mComments != null) {
				mCommentsAdapter = new CommentsListAdapter(mComments, mContext);
				mCommentsList.setAdapter(mCommentsAdapter);
				mProgressBar.setVisibility(View.GONE);
				if (mComments.size() == 0) {
					mEmptyListView.setText(R.string.empty_list_no_comments);
				}
			} else {
				mCommentsList.setAdapter(null);
				mProgressBar.setVisibility(View.GONE);
			}
		} else {
			mCommentsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.i(TAG, msg.getClass().getSimpleName());
		if (msg.what == 1) {
			// Code 1 reloads the list from the manager, shows it, then asks for every comment's
			// reply count through the same Handler.
			mComments = mCommentsManager.getAllComments();
			setupAdapter();

			for (Comment n : mComments) {
				mCommentsManager.getCommentRepliesCount(n.getId(),
						n.getTrackTimeStamp(), mHandler);
			}
			return true;
		} else if (msg.what == 0) { // error
			// Code 0 shows the text stored under QBoxOnError. Tapping the empty view afterwards
			// shows the spinner again and repeats the fetch, and that result comes back here.
			Toast.makeText(mContext,
					msg.getData().getString("QBoxOnError"),
					Toast.LENGTH_LONG).show();
			mProgressBar.setVisibility(View.GONE);
			mEmptyListView.setText(R.string.empty_list_network_error);
			mEmptyListView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mProgressBar.setVisibility(View.VISIBLE);
					mEmptyListView
							.setText(getString(R.string.loading_comments));
					mCommentsManager.getEpisodeComments(episodeID, mHandler);

				}
			});
			return true;
		} else if (msg.what == 2) {
			// Code 2 only refreshes the list through setupAdapter.
			Log.i(TAG, mEpisode.getNumberOfCommentsString());
			setupAdapter();
			return true;
		}
		// Any other code returns false, which passes the message on to the Handler's own
		// handleMessage.
		return false;
	}

	/**
	 * Only the player action is registered for, and only status 5, read from the
	 * com.edl.app.downloadStatus extra, is passed to the host.
	 */
	private class CommentsFragmentReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, action);
			if (action.equals("com.elnerel.edl.actionUpdateMediaPlayer")) {
				int playerStatus = intent.getExtras().getInt(
						"com.edl.app.downloadStatus");
				if (playerStatus == 5) {
					mCallbacks.onMediaPlaying(playerStatus);
				}
			}
		}

	}
}
