/*
 * Shows a compact player bar for the episode the audio player is on and keeps its title and
 * play/pause buttons in step with the player's status codes. Taps on the buttons send play or
 * pause commands to the audio service. A local broadcast receiver, registered for the fragment's
 * whole life, updates the static current episode on each player update, but redraws views only
 * while the fragment is resumed. onResume re-reads the status from EpisodeManager to catch up.
 * Stop statuses are passed to the host activity through CallbackInterface.
 */
package com.elnerel.edl.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.AddNewCommentActivity;
import com.elnerel.edl.activities.MediaPlayerActivity;
import com.elnerel.edl.activities.SigninActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.interfaces.CallbackInterface;
import com.elnerel.edl.models.Episode;

/**
 * The host activity must implement CallbackInterface; the cast in onAttach throws
 * ClassCastException otherwise.
 */
public class MiniPlayerFragment extends Fragment implements View.OnClickListener{
	private EpisodeManager mEpisodeManager;
	private LocalBroadcastManager mLocalBroadcastManager;
	private MiniMediaPlayerReciever mMiniMediaPlayerReciever;
	private SharedPreferences mSharedPreferences;
	private boolean mUserIsSignedIn;
	private Context mContext;
	/**
	 * Static, so every instance shares it. onCreate and the receiver write it, and statuses 0 and
	 * 7 set it to null, while the click handlers and statuses 5 and 6 call getId() or getTitle()
	 * on it.
	 */
	public static Episode mCurrentEpisodePlaying;
	private TextView mMiniMediaEpisodeTitle;
	private ImageButton mMiniMediaPlayButton;
	private ImageButton mMiniMediaPauseButton;
	private ImageButton mMiniMediaAddNewNoteButton;
	public static final String TAG = MiniPlayerFragment.class.getSimpleName();
	/**
	 * Starts from the fragment argument and is replaced by EpisodeManager's status on every
	 * resume.
	 */
	private int mMediaPlayerStatus;
	private CallbackInterface mCallbacks;
	/**
	 * True only between onResume and onPause; while it is false, broadcasts change the current
	 * episode but leave the views alone.
	 */
	private boolean mIsInView;
	
	/**
	 * The status is stored under the same extra key the receiver reads from player broadcasts, so
	 * both paths feed updateMiniPlayer the same codes.
	 */
	public static MiniPlayerFragment newInstance(int playerStatus){
		Bundle args = new Bundle();
		args.putInt("com.edl.app.downloadStatus", playerStatus);
		MiniPlayerFragment fragment = new MiniPlayerFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (CallbackInterface) activity;
		// The retained instance is attached to each new activity, which is the one to use.
		mContext = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate and onDestroy run once per fragment rather than per
		// activity, so the receiver is registered and unregistered exactly once.
		setRetainInstance(true);
		mContext = getActivity();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		mUserIsSignedIn = mSharedPreferences.getBoolean("userIsSignedIn", false);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		mMiniMediaPlayerReciever = new MiniMediaPlayerReciever();
		IntentFilter intentFilter = new IntentFilter("com.elnerel.edl.actionUpdateMediaPlayer");
		mLocalBroadcastManager.registerReceiver(mMiniMediaPlayerReciever, intentFilter);
		// Only a starting value: onResume replaces it before it is first used.
		mMediaPlayerStatus = getArguments().getInt("com.edl.app.downloadStatus");
		mEpisodeManager  = EpisodeManager.getEpisodeManager(mContext);
		// The player reports an episode id, which is turned into an Episode here so the title and
		// id are ready before the first broadcast arrives.
		mCurrentEpisodePlaying = mEpisodeManager.getEpisode(mEpisodeManager.getAudioPlayerCurrentEpisodeID());
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsInView = true;
		mUserIsSignedIn = mSharedPreferences.getBoolean("userIsSignedIn", false);
		// Broadcasts that arrived while paused skipped the view update, so the player's status is
		// read again here and applied at once.
		mMediaPlayerStatus = mEpisodeManager.getAudioPlayerStatus();
		updateMiniPlayer(mMediaPlayerStatus);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mini_player_fragment, container, false);
		
		mMiniMediaEpisodeTitle = (TextView)v.findViewById(R.id.miniMediaPlayerPodcastTitle);
		
		mMiniMediaPlayButton = (ImageButton) v.findViewById(R.id.miniMediaPlayerPlayButton);
		mMiniMediaPauseButton = (ImageButton) v.findViewById(R.id.miniMediaPlayerPauseButton);
		mMiniMediaAddNewNoteButton = (ImageButton) v.findViewById(R.id.miniMediaPlayerAddNewNoteButton);
		mMiniMediaPauseButton.setOnClickListener(this);
		mMiniMediaPlayButton.setOnClickListener(this);
		mMiniMediaAddNewNoteButton.setOnClickListener(this);
		mMiniMediaEpisodeTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAudioPlayerActivity();
			}
		});
		
		ImageView podcastArtWork = (ImageView) v.findViewById(R.id.miniMediaPlayerArtwork);
		podcastArtWork.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAudioPlayerActivity();
			}
		});
		
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsInView = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocalBroadcastManager.unregisterReceiver(mMiniMediaPlayerReciever);
	}
	
	/**
	 * Opens the full player for the current episode; both the title and the artwork call this.
	 */
	private void startAudioPlayerActivity(){
		Intent intent = new Intent(mContext, MediaPlayerActivity.class);
		intent.putExtra("com.edl.app.episodeId", mCurrentEpisodePlaying.getId());
		mContext.startActivity(intent);
	}
	
	private class MiniMediaPlayerReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, action);
			if (action.equals("com.elnerel.edl.actionUpdateMediaPlayer")) {
				String currentEpisodeID = intent.getStringExtra("com.edl.app.episodeId");
				Log.i(TAG, currentEpisodeID);
				// The episode is stored even when the bar is not visible, so the next resume or
				// click uses the latest one.
				mCurrentEpisodePlaying = EpisodeManager.getEpisodeManager(context).getEpisode(currentEpisodeID);
					if(mIsInView){
						int playerStatus = intent.getExtras().getInt("com.edl.app.downloadStatus");
						updateMiniPlayer(playerStatus);
					}
			}else if (action.equals("com.edl.app.actionStopPlayback")) {

			}
		}
	}
	
	/**
	 * Maps player status codes to the bar. Status 5 (playing) shows and enables pause and hides
	 * play; 6 (paused) does the reverse; both set the title. Statuses 0 and 7 clear the current
	 * episode and tell the host playback stopped, 8 tells the host but keeps the episode, and any
	 * other code changes nothing. Example: after a play tap disables play, status 5 hides it and
	 * shows an enabled pause button.
	 */
	private void updateMiniPlayer(int status) {
		switch (status) {
		case 0:
			mCurrentEpisodePlaying = null;
			mCallbacks.onMediaStoped(true);
			break;
			
		// playing
		case 5:
			Helper.enable(mMiniMediaPauseButton);
			Helper.setInvisible(mMiniMediaPlayButton);
			Helper.setVisible(mMiniMediaPauseButton);
			mMiniMediaEpisodeTitle.setText(mCurrentEpisodePlaying.getTitle());
			Log.i(TAG, "Getting out of media plying");
			break;
			
		// paused
		case 6:
			Helper.enable(mMiniMediaPlayButton);
			Helper.setInvisible(mMiniMediaPauseButton);
			Helper.setVisible(mMiniMediaPlayButton);
			mMiniMediaEpisodeTitle.setText(mCurrentEpisodePlaying.getTitle());
			break;
			
		case 7:
			mCurrentEpisodePlaying = null;
			mCallbacks.onMediaStoped(true);
			break;
			
		case 8:
			mCallbacks.onMediaStoped(true);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.miniMediaPlayerPlayButton:
			// The button stays disabled until a broadcast with status 6 re-enables it.
			Helper.sendIntentToEDLAudioPlayerService(mContext, "com.edl.app.actionPlay", mCurrentEpisodePlaying.getId());
			Helper.disable(mMiniMediaPlayButton);
			break;
			
		case R.id.miniMediaPlayerPauseButton:
			// Re-enabled only when a later status 5 arrives.
			Helper.sendIntentToEDLAudioPlayerService(mContext, "com.edl.app.actionPausePlayback", mCurrentEpisodePlaying.getId());
			Helper.disable(mMiniMediaPauseButton);
			break;
			
		case R.id.miniMediaPlayerAddNewNoteButton:
			// The sign-in flag is read again on every resume, so signing in and coming back counts.
			if (mUserIsSignedIn) {
				Intent newNote = new Intent(mContext, AddNewCommentActivity.class);
				newNote.putExtra("com.edl.app.episodeId", mCurrentEpisodePlaying.getId());
				// The value the manager returns for this episode's player position goes to the new
				// note as its track time stamp.
				newNote.putExtra("trackTimeStamp", mEpisodeManager.getAudioPlayerCurrentDuration(mCurrentEpisodePlaying.getId()));
				mContext.startActivity(newNote);
			}else{
				// The sign-in screen also receives the episode id.
				Intent login = new Intent(mContext, SigninActivity.class);
				login.putExtra("com.edl.app.episodeId", mCurrentEpisodePlaying.getId());
				mContext.startActivity(login);
			}
			
			break;
		}
	}

}
