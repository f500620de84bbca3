/*
 * Shows playback controls for one episode, whose ID arrives in the fragment arguments, and keeps
 * them in step with AudioPlayerService. The service is bound in onResume and unbound in onPause.
 * Its status arrives either on connection or through local broadcasts filtered to this episode,
 * and updatePlayerUI switches the controls for the codes 5, 6 and 7. While status 5 holds, a
 * background thread polls the player position every 500 ms and posts it to the main thread through
 * mHandler. mIsPlaying and mIsInView gate that loop. Play, pause and stop go to the service as
 * intents, while seeks call its player directly.
 */
package com.elnerel.edl.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.AddNewCommentActivity;
import com.elnerel.edl.activities.SettingsActivity;
import com.elnerel.edl.activities.SigninActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.models.Episode;
import com.elnerel.edl.services.AudioPlayerService;

/**
 * This fragment shows user an option to play an episode
 */
public class MediaPlayerFragment extends Fragment implements View.OnClickListener {
    /**
     * Tag for every log call in this class.
     */
    public static final String TAG = MediaPlayerFragment.class.getSimpleName();

    protected Context mContext;
    protected Episode mEpisode;
    protected String mEpisodeID;
    protected SharedPreferences mSharedPreferences;
    /**
     * Last status code received from the service; updatePlayerUI acts on 5, 6 and 7 and leaves the
     * screen unchanged for any other value.
     */
    protected int mMediaPlayerStatus;
    /**
     * Decides whether the add-comment button opens the comment screen or the sign-in screen.
     */
    protected boolean mUserIsSignedIn;
    protected LinearLayout mPlayContainer, mPauseContainer;
    protected ImageButton mRewindButton, mPlayButton, mPauseButton, mForwardButton, mAddCommentButton;
    protected TextView mEpisodeTitleLabel, mCurrentTimeLabel, mTotalTimerLabel;
    protected SeekBar mSeekbar;

    /**
     * Created in onCreate, so it posts to the main thread, where views may be changed.
     */
    protected Handler mHandler;
    /**
     * Keeps the polling loop running and lets setMediaProgress write to the views; it is cleared
     * while the user drags the seek bar.
     */
    protected boolean mIsPlaying;
    /**
     * Durations are in milliseconds, while mCurrentSeekbarProgress is in whole seconds to match
     * the seek bar's units. The polling thread writes mCurrentDuration, and the click handlers
     * read it.
     */
    protected int mCurrentDuration, mCurrentSeekbarProgress, mTotalDuration;
    protected String mTotalDurationString, mCurrentDurationString;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives.
     */
    protected boolean mAudioServiceIsBound = false;
    /**
     * Null until the first onServiceConnected; the player calls below reach it through this field.
     */
    protected AudioPlayerService mEDLAudioPlayerService;
    /**
     * Seek steps in milliseconds, taken from preferences that are stored as seconds.
     */
    protected int mUserConfigForwardSeekMillis, mUserConfigRewindSeekMillis;
    /**
     * True between onResume and onPause; it ends the polling loop and makes the receiver ignore
     * updates.
     */
    protected boolean mIsInView;
    private LocalBroadcastManager mLocalBroadcastManager;
    protected MediaPlayerReciever mMediaPlayerReciever;


    /**
     * Stores the ID under the same key that onCreate reads back, so the fragment can be rebuilt
     * from its arguments.
     */
    public static MediaPlayerFragment newInstance(String mId) {
        Bundle args = new Bundle();
        args.putString("com.edl.app.episodeId", mId);
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On connection, the service is taken from its LocalBinder and its current status drawn at
     * once, so the screen matches playback even without a new broadcast.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mEDLAudioPlayerService = ((AudioPlayerService.LocalBinder) service).getService();
            mMediaPlayerStatus = mEDLAudioPlayerService.getMediaStatus();
            updatePlayerUI();
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The bound flag is tracked only for
     * mAudioServiceConnection.
     */
    void doBindService(Class<?> serviceClass, ServiceConnection connection) {
        Intent intent = new Intent(mContext, serviceClass);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (connection == mAudioServiceConnection) {
            mAudioServiceIsBound = true;
        }

    }

    /**
     * The flag check keeps a second onPause from calling unbindService for a connection that is no
     * longer registered, which would throw.
     */
    void doUnbindService(ServiceConnection connection) {
        if (connection == mAudioServiceConnection) {
            if (mAudioServiceIsBound) {
                // Detach existing connection
                mContext.unbindService(connection);
                mAudioServiceIsBound = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mContext = getActivity();
        // Expects arguments set by newInstance; mEpisode is used without a null check in
        // onCreateView.
        mEpisodeID = getArguments().getString("com.edl.app.episodeId");
        mEpisode = EpisodeManager.getEpisodeManager(mContext).getEpisode(mEpisodeID);

        mHandler = new Handler();

        // Default preferences, read through the application context.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // Reacts only to the two seek-step keys and ignores any other key. It is kept in a field
        // so onDestroy can unregister it.
        sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(key.equals(getString(R.string.prefKeyForwardSeekSeconds))) {
                    // For example, a stored "30" gives 30000 ms, and a missing key gives 15000 ms.
                    // A non-numeric value would throw NumberFormatException.
                    mUserConfigForwardSeekMillis = Integer.parseInt(sharedPreferences
                            .getString(getString(R.string.prefKeyForwardSeekSeconds), "15")) * 1000;
                }
                else if(key.equals(getString(R.string.prefKeyRewindSeekSeconds))) {
                    mUserConfigRewindSeekMillis = Integer.parseInt(sharedPreferences
                            .getString(getString(R.string.prefKeyRewindSeekSeconds), "15")) * 1000;
                }
            }
        };
        mSharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
        // Initial read, because the listener fires only on later changes.
        mUserConfigForwardSeekMillis = Integer.parseInt(mSharedPreferences
                .getString(getString(R.string.prefKeyForwardSeekSeconds), "15")) * 1000;
        mUserConfigRewindSeekMillis = Integer.parseInt(mSharedPreferences
                .getString(getString(R.string.prefKeyRewindSeekSeconds), "15")) * 1000;

        // Read again on every resume, so signing in and coming back to this screen counts.
        mUserIsSignedIn = mSharedPreferences.getBoolean("userIsSignedIn", false);


        // The receiver lives from onCreate to onDestroy, across pauses, which is why onReceive
        // also checks mIsInView.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        mMediaPlayerReciever = new MediaPlayerReciever();
        IntentFilter intentFilter = new IntentFilter("com.elnerel.edl.actionUpdateMediaPlayer");
        mLocalBroadcastManager.registerReceiver(mMediaPlayerReciever, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.media_player_fragment, container, false);

        // The Up button is shown only when a parent activity is declared; the cast requires the
        // host to be an ActionBarActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && NavUtils.getParentActivityIntent(getActivity()) != null) {
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        mCurrentTimeLabel =  (TextView) view.findViewById(R.id.currentPlayerTime);
        mTotalTimerLabel = (TextView) view.findViewById(R.id.totalPlayerTime);
        // Shows the episode's stored duration text until playback supplies the real total.
        mTotalTimerLabel.setText(mEpisode.getDuration());

        mEpisodeTitleLabel = (TextView) view.findViewById(R.id.episodeTitleLabel);
        mEpisodeTitleLabel.setText(mEpisode.getTitle());

        mSeekbar = (SeekBar) view.findViewById(R.id.seekbar);

        mPlayContainer = (LinearLayout) view.findViewById(R.id.playContainer);
        mPlayButton = (ImageButton) view.findViewById(R.id.play);
        mPauseButton = (ImageButton) view.findViewById(R.id.pause);
        mPauseContainer = (LinearLayout) view.findViewById(R.id.pauseContainer);

        mForwardButton = (ImageButton) view.findViewById(R.id.forward);
        mRewindButton = (ImageButton) view.findViewById(R.id.rewind);
        mAddCommentButton = (ImageButton) view.findViewById(R.id.addComment);

        mPlayButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        mRewindButton.setOnClickListener(this);
        mAddCommentButton.setOnClickListener(this);
        // The seek bar counts seconds. Dragging clears mIsPlaying so the poller does not move the
        // thumb. Because clearing it also ends the loop, release seeks to progress × 1000 ms, for
        // example 90 to 90000, and then starts a new poller.
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEDLAudioPlayerService.mEpisodePlayer.seekTo(seekBar.getProgress() * 1000);
                mIsPlaying = true;
                getMediaProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsPlaying = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Previews the time while dragging; progress 75 shows the timer for 75000 ms.
                    mCurrentTimeLabel.setText(Helper.milliSecondsToTimer(1000 * progress));
                }
            }
        });

        // A long press stops playback instead of pausing it; returning true consumes the press so
        // no click follows.
        mPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Helper.sendIntentToEDLAudioPlayerService(mContext, "com.edl.app.actionStopPlayback", mEpisodeID);
                return true;
            }
        });


        // Every control stays disabled until a status comes from the service connection or a
        // broadcast.
        Helper.disable(mSeekbar);
        Helper.disable(mPlayButton);
        Helper.disable(mPauseButton);
        Helper.disable(mForwardButton);
        Helper.disable(mRewindButton);
        Helper.disable(mAddCommentButton);


        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Set before binding so that a status delivered on connection is not ignored by the
        // receiver.
        mIsInView = true;
        mUserIsSignedIn = mSharedPreferences.getBoolean("userIsSignedIn", false);

        if(!mAudioServiceIsBound) {
            doBindService(AudioPlayerService.class, mAudioServiceConnection);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // With mIsInView false, a running poll loop exits at its next check.
        doUnbindService(mAudioServiceConnection);
        mIsInView = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mMediaPlayerReciever);
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
    }

    SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;


    /**
     * Media options menu and it's click listners
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.media_player_menu, menu);
    }

    /**
     * Opens settings; changed seek steps come back through sharedPreferenceListener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menuItemSettings:
                Intent settings = new Intent(mContext, SettingsActivity.class);
                mContext.startActivity(settings);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Posted to the main thread because the values are computed on the polling thread and views
     * may only be touched on the main thread. A post that arrives after a pause or stop is
     * dropped, so it cannot overwrite what that status shows.
     */
    Runnable setMediaProgress = new Runnable() {
        @Override
        public void run() {
            if (mIsPlaying) {
                mCurrentTimeLabel.setText(mCurrentDurationString);
                mSeekbar.setProgress(mCurrentSeekbarProgress);
            }
        }
    };

    /**
     * Touches views, so it must run on the main thread. It is called from onServiceConnected and
     * onReceive.
     */
    public void updatePlayerUI() {

        // Check the value of variable mMediaPlayerStatus
        // and enable and disable UI elements accordingly.

        switch (mMediaPlayerStatus) {
            case 5: // playing
                Log.i(TAG, "Got in mediaPlaying");
                Helper.setInvisible(mPlayContainer);
                Helper.setVisible(mPauseContainer);

                Helper.enable(mPauseButton);
                Helper.enable(mRewindButton);
                Helper.enable(mForwardButton);
                Helper.enable(mSeekbar);
                Helper.enable(mAddCommentButton);


                // A total of 0 means not yet known, so it is read from the player only once. With
                // 1234567 ms the maximum becomes 1234 s, because integer division drops the
                // partial final second.
                if (mTotalDuration == 0) {
                    mTotalDuration = mEDLAudioPlayerService.mEpisodePlayer.getTotalDuration();
                }

                if (mSeekbar.getMax() * 1000 != mTotalDuration) {
                    mSeekbar.setMax(mTotalDuration / 1000);
                }

                mTotalDurationString = Helper.milliSecondsToTimer(mTotalDuration);
                mTotalTimerLabel.setText(mTotalDurationString);
                Log.i(TAG, mTotalDurationString);

                // Must be set before the poller starts, or its loop would exit at once. Each
                // status 5 starts another poll thread through updateUI.
                mIsPlaying = true;
                updateUI(new Runnable() {
                    @Override
                    public void run() {
                        getMediaProgress();
                    }
                });

                break;

            case 6: // paused
                Helper.setInvisible(mPauseContainer);
                Helper.setVisible(mPlayContainer);

                Helper.enable(mPlayButton);
                Helper.disable(mSeekbar);
                Helper.disable(mRewindButton);
                Helper.disable(mForwardButton);

               // In paused state, the total and position are read from the service by episode ID
               // only when still 0. Clearing mIsPlaying ends polling and makes late
               // setMediaProgress posts do nothing.
               updateUI(new Runnable() {
                    @Override
                    public void run() {
                        if(mTotalDuration == 0) {
                            mTotalDuration = mEDLAudioPlayerService.getTotalDuration(mEpisodeID);
                            mSeekbar.setMax(mTotalDuration / 1000);
                            mTotalTimerLabel.setText(Helper.milliSecondsToTimer(mTotalDuration));
                        }

                        if(mCurrentDuration == 0) {
                            mCurrentDuration = mEDLAudioPlayerService.getCurrentDuration(mEpisodeID);
                            mSeekbar.setProgress(mCurrentDuration / 1000);
                            mCurrentTimeLabel.setText(Helper.milliSecondsToTimer(mCurrentDuration));
                        }

                        mIsPlaying = false;
                    }
                });

                break;

            // In stopped state, both time labels and the seek bar are reset to zero, and only Play
            // stays usable.
            case 7: // stopped
                Helper.setVisible(mPlayContainer);
                Helper.setInvisible(mPauseContainer);

                Helper.enable(mPlayButton);
                Helper.disable(mPauseButton);
                Helper.disable(mRewindButton);
                Helper.disable(mForwardButton);
                Helper.disable(mSeekbar);
                Helper.disable(mAddCommentButton);

                mIsPlaying = false;
                mCurrentTimeLabel.setText("00:00");
                mTotalTimerLabel.setText("00:00");
                mSeekbar.setProgress(0);
                break;
        }
    }

    /**
     * It function runs every 500 milliseconds on a different thread
     * to update the UI elements
     */
    public void getMediaProgress() {
        // The thread reads the service field on each pass, so a null service or player throws
        // NullPointerException and the catch below handles it.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Every 500 ms the position is read and posted to the UI; the loop ends when
                // playback is not tracked or the fragment leaves view. An interrupted sleep is
                // ignored, and a null player waits 500 ms before the loop checks again.
                while (mIsPlaying && mIsInView) {
                    try {
                        mCurrentDuration = mEDLAudioPlayerService.mEpisodePlayer.getCurrentDuration();
                        // For example, 61500 ms gives seek bar progress 61.
                        mCurrentSeekbarProgress = mCurrentDuration / 1000;
                        mCurrentDurationString = Helper.milliSecondsToTimer(mCurrentDuration);
                        mHandler.post(setMediaProgress);
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    } catch (NullPointerException e) {
                        SystemClock.sleep(500);
                    }

                }
            }
        };
        t.start();
    }

    /**
     * Handles all the UI updates
     *
     * @param runnable
     */
    public void updateUI(final Runnable runnable) {
        // The thread only posts runnable to mHandler, so the runnable runs later on the main
        // thread, after the current call has returned.
        Thread updateUI = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(runnable);
            }
        });
        updateUI.start();
    }

    /**
     * Private inner receiver that takes care of recieved Intents
     */
    private class MediaPlayerReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, action);
            // Only this action is acted on; the stop action falls through with no effect here.
            if (action.equals("com.elnerel.edl.actionUpdateMediaPlayer")) {
                String currentEpisodeID = intent.getStringExtra("com.edl.app.episodeId");
                Log.i(TAG, currentEpisodeID);
                // Updates of another episode leave this screen's controls as they are.
                if (mIsInView && mEpisodeID.equals(currentEpisodeID)) {
                    // The status code is carried in the extra under this key, as the service sends
                    // it.
                    mMediaPlayerStatus = intent.getExtras().getInt("com.edl.app.downloadStatus");
                    updatePlayerUI();
                }
            } else if (action.equals("com.edl.app.actionStopPlayback")) {

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rewind:
                // Target is the last polled position minus the step, for example 40000 − 15000 =
                // 25000 ms. A result below zero is passed to seekTo unchanged.
                mEDLAudioPlayerService.mEpisodePlayer.seekTo(mCurrentDuration - mUserConfigRewindSeekMillis);
                break;

            case R.id.play:
                // Disabled so repeated taps do not resend; updatePlayerUI re-enables controls when
                // the next status arrives.
                Helper.sendIntentToEDLAudioPlayerService(mContext, "com.edl.app.actionPlay", mEpisodeID);
                Helper.disable(mPlayButton);
                break;

            case R.id.pause:
                Helper.sendIntentToEDLAudioPlayerService(mContext, "com.edl.app.actionPausePlayback", mEpisodeID);
                Helper.disable(mPauseButton);
                break;

            case R.id.forward:
                // Target is the last polled position plus the step, for example 40000 + 15000 =
                // 55000 ms.
                mEDLAudioPlayerService.mEpisodePlayer.seekTo(mCurrentDuration + mUserConfigForwardSeekMillis);
                break;

            case R.id.addComment:

                if (mUserIsSignedIn) {
                    Intent newNote = new Intent(mContext,
                            AddNewCommentActivity.class);
                    newNote.putExtra("com.edl.app.episodeId", mEpisodeID);
                    // Passes the last polled position in milliseconds, so the comment is tied to
                    // that moment.
                    newNote.putExtra("trackTimeStamp", mCurrentDuration);
                    mContext.startActivity(newNote);
                } else {
                    // Sends the user to sign in with the episode ID; onResume re-reads the
                    // signed-in flag on return.
                    Intent login = new Intent(mContext, SigninActivity.class);
                    login.putExtra("com.edl.app.episodeId", mEpisodeID);
                    mContext.startActivity(login);
                }
                break;
        }
    }
}
