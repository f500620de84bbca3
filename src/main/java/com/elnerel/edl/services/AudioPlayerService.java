/*
 * Plays podcast episodes one at a time, driven by intents sent to onStartCommand and queried by
 * bound clients through LocalBinder. Each request that loads an episode builds an EpisodePlayer,
 * which prepares a MediaPlayer on its own thread. Each status change (5 playing, 6 paused, 7
 * stopped) is broadcast through Helper.sendSignal and redrawn in the notification and the
 * home-screen widget. Phone-call and audio-focus listeners set up in onCreate pause and resume the
 * current player. Forward and rewind step sizes come from shared preferences and are kept current
 * by a change listener.
 */
package com.elnerel.edl.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.MediaPlayerActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.models.Episode;
import com.elnerel.edl.widget.AppWidget;

import java.io.IOException;

/**
 * Works as both a started service (intents in onStartCommand) and a bound one (onBind), and both
 * paths act on the same mEpisodePlayer.
 */
public class AudioPlayerService extends Service {

    /**
     * The single active player, or null when nothing has been loaded or after a stop action; the
     * call and focus listeners, the query methods and the intent handler all read it.
     */
    public EpisodePlayer mEpisodePlayer;
    //Context
    private Context mAppContext;
    //Managers
    private EpisodeManager mEpisodeManager;
    private TelephonyManager mTelephonyManager;
    private AudioManager mAudioManager;
    //Listeners
    private PhoneStateListener mPhoneStateListener;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    //Others
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;
    /**
     * Set only when the phone rings while the player is not paused, so the return to idle resumes
     * only audio the call interrupted; a user-paused episode stays paused after the call.
     */
    private boolean wasPlaying = false;
    /**
     * Whole seconds, turned into milliseconds at the forward and rewind actions; for example 15
     * becomes 15000. Both values are stored as strings, so a non-numeric value makes
     * Integer.parseInt throw.
     */
    protected int mUserConfigForwardSeekSeconds, mUSerConfigRewindSeekSeconds;

    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = getApplicationContext();
        //PLAYBACK MANAGEMENT
        mEpisodeManager = EpisodeManager.getEpisodeManager(mAppContext);

        //SHARED PREFERENCES MANAGEMENT
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // Keeps the two seek fields in step with later preference edits; keys other than the two
        // seek keys are ignored. SharedPreferences holds registered listeners only weakly, so
        // keeping the listener in a field keeps it alive.
        sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(getString(R.string.prefKeyForwardSeekSeconds))) {
                    mUserConfigForwardSeekSeconds = Integer.parseInt(sharedPreferences.getString
                            (getString(R.string.prefKeyForwardSeekSeconds), "15"));
                    Log.i("PREF forward", "changed to " + mUserConfigForwardSeekSeconds);
                } else if (key.equals(getString(R.string.prefKeyRewindSeekSeconds))) {
                    mUSerConfigRewindSeekSeconds = Integer.parseInt(sharedPreferences.getString
                            (getString(R.string.prefKeyRewindSeekSeconds), "15"));
                }
            }
        };
        mSharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
        // The listener fires only on later changes, so the starting values are read here, with
        // "15" used when a key was never set.
        String fSecs = mSharedPreferences.getString(getString(R.string.prefKeyForwardSeekSeconds), "15");
        String rSecs = mSharedPreferences.getString(getString(R.string.prefKeyRewindSeekSeconds), "15");
        mUserConfigForwardSeekSeconds = Integer.parseInt(fSecs);
        mUSerConfigRewindSeekSeconds = Integer.parseInt(rSecs);


        //INCOMING CALL MANAGEMENT
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mEpisodePlayer != null) {
                        if (!mEpisodePlayer.isPaused()) {
                            wasPlaying = true;
                        }
                        mEpisodePlayer.pausePlayback();
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Resumes only if the ringing branch recorded that audio was playing, then
                    // clears the flag so the next call starts clean.
                    if (mEpisodePlayer != null && wasPlaying) {
                        mEpisodePlayer.resumePlayback();
                        wasPlaying = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // An outgoing call reaches off-hook without ringing, so wasPlaying stays false
                    // and the later idle state does not resume playback.
                    if (mEpisodePlayer != null) {
                        mEpisodePlayer.pausePlayback();
                    }
                }
            }
        };
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        //AUDIO FOCUS MANAGEMENT
        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (mEpisodePlayer != null && mEpisodePlayer.mMediaPlayer != null) {
                            mEpisodePlayer.mMediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;
                    // A transient loss without ducking pauses as a full loss does.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (mEpisodePlayer != null) {
                            mEpisodePlayer.pausePlayback();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (mEpisodePlayer != null && mEpisodePlayer.mMediaPlayer != null) {
                            mEpisodePlayer.mMediaPlayer.setVolume(0.1f, 0.1f);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mAudioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns 0 when no player exists; a player also reports 0 until its MediaPlayer is prepared,
     * because playStatus starts at 0.
     */
    public int getMediaStatus() {
        if (mEpisodePlayer != null) {
            return mEpisodePlayer.getPlayStatus();
        }
        return 0;
    }

    /**
     * An empty string means no player; after an episode finishes on its own the player object
     * remains, so its ID is still returned.
     */
    public String getCurrentlyPlayingEpisodeID() {

        if (mEpisodePlayer != null) {
            return mEpisodePlayer.getEpisodeID();
        }

        return "";
    }

    /**
     * Position in milliseconds, but only for the loaded episode; asking for any other ID gives 0,
     * so a screen showing a different episode sees it at the start.
     */
    public int getCurrentDuration(String episodeID) {
        if (mEpisodePlayer != null) {
            if (mEpisodePlayer.getEpisodeID().equals(episodeID)) {
                return mEpisodePlayer.getCurrentDuration();
            }

        }

        return 0;
    }

    /**
     * Same matching rule as getCurrentDuration; the total stays 0 until onPrepared has stored it.
     */
    public int getTotalDuration(String episodeID) {
        if (mEpisodePlayer != null) {
            if (mEpisodePlayer.getEpisodeID().equals(episodeID)) {
                return mEpisodePlayer.getTotalDuration();
            }

        }

        return 0;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent, which this
        // check turns into a no-op.
        if (intent != null) {
            // May be null for actions that do not act on a particular episode, such as stop,
            // forward and rewind.
            String epID = intent.getStringExtra("com.edl.app.episodeId");
            String action = intent.getAction();


            switch (action) {

                // Three outcomes: no player yet builds one from position 0; the same episode while
                // paused is resumed; anything else, including the same episode still playing or
                // already finished, stops the old player and builds a new one.
                case "com.edl.app.actionPlay":
                    if (mEpisodePlayer == null) {
                        //Register for in-call listen
                        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        //Request Audio Focus
                        mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                        //Initialize new episode player instance
                        mEpisodePlayer = new EpisodePlayer(epID, 0);

                    } else {
                        //If the same episode was paused then resume that one
                        if (mEpisodePlayer.getEpisodeID().equals(epID) && mEpisodePlayer.isPaused()) {
                            //Request Audio Focus
                            mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
                            //Resume episode
                            mEpisodePlayer.resumePlayback();
                        } else {
                            //Otherwise stop the already running one,
                            // then initialize and start the new one.
                            mEpisodePlayer.stopPlayback();
                            // Cleared before the new player is built, so the field never points at
                            // the released player while the EpisodePlayer constructor runs.
                            mEpisodePlayer = null;
                            //Request Audio Focus
                            mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
                            mEpisodePlayer = new EpisodePlayer(epID, 0);
                            //Re-Register for in-call listen
                            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        }

                    }
                    break;

                // Stopping also stops listening for call state, so no call can resume a cleared
                // player, and gives the audio focus back.
                case "com.edl.app.actionStopPlayback":
                    if (mEpisodePlayer != null) {
                        mEpisodePlayer.stopPlayback();
                        mEpisodePlayer = null;
                        //De-Register for in-call listen
                        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    }
                    break;

                // A pause for an ID other than the loaded one is ignored.
                case "com.edl.app.actionPausePlayback":
                    if (mEpisodePlayer != null) {
                        if (mEpisodePlayer.getEpisodeID().equals(epID)) {
                            mEpisodePlayer.pausePlayback();
                        }
                    }
                    break;
                // Unlike the play action, this path neither requests audio focus nor registers the
                // call listener.
                case "com.edl.app.actionPlayAndSeek":
                    Bundle bd = intent.getExtras();
                    // Milliseconds; if the extra is absent getInt gives 0, and onPrepared then
                    // skips the seek and plays from the start.
                    int seekPoint = bd.getInt("com.edl.app.playAndSeekPoint");

                    if (mEpisodePlayer != null) {
                        if (mEpisodePlayer.getEpisodeID().equals(epID)) {
                            // For the loaded episode the seek happens in place, resuming first if
                            // it was paused.
                            mEpisodePlayer.seekTo(seekPoint);
                        } else {
                            mEpisodePlayer.stopPlayback();
                            mEpisodePlayer = null;
                            mEpisodePlayer = new EpisodePlayer(epID, seekPoint);
                        }
                    } else {
                        mEpisodePlayer = new EpisodePlayer(epID, seekPoint);

                    }

                    break;
                case "com.edl.app.actionForward":
                    if (mEpisodePlayer != null) {
                        // Example: with a setting of 30 this asks seekForward for 30000 ms;
                        // nothing happens unless the player is actually playing.
                        mEpisodePlayer.seekForward(mUserConfigForwardSeekSeconds * 1000);
                    }
                    break;
                case "com.edl.app.actionRewind":
                    if (mEpisodePlayer != null) {
                        mEpisodePlayer.seekBackward(mUSerConfigRewindSeekSeconds * 1000);
                    }
                    break;
            }
        }
        // Asks the system to recreate the service after it is killed; the null-intent check above
        // handles that restart.
        return START_STICKY;

    }


    /**
     * Keeps the link's last path segment with its leading slash and appends it to the folder
     * "EverydayLinux" inside the public podcasts directory; for example a link ending in
     * "/ep12.mp3" becomes that folder path plus "/ep12.mp3". A link with no slash makes
     * lastIndexOf return -1 and substring throw.
     */
    private String getLocalFileAddress(String link) {
        String path, lnk;
        path = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PODCASTS).getAbsolutePath();
        path = path + "/EverydayLinux";
        int lastIndexOfSlash = link.lastIndexOf("/");
        lnk = link.substring(lastIndexOfSlash);
        lnk = path + lnk;
        return lnk;
    }

    /**
     * Uses the same last-segment extraction as getLocalFileAddress but prefixes a fixed base URL
     * instead of a storage path.
     */
    public String getTempServerLink(String link) {
        String url, lnk;
        int last = link.lastIndexOf("/");
        lnk = link.substring(last);
        url = "http://10.0.2.2/edl" + lnk;
        Log.i("Looking at ", url);
        return url;
    }

    /**
     * Owns one episode's MediaPlayer, Wi-Fi lock, notification and widget updates; it is read by
     * the service thread, the MediaPlayer callbacks and the update threads, which is why the
     * player and status fields are volatile.
     */
    public class EpisodePlayer implements Runnable {

        //Media Player
        private volatile MediaPlayer mMediaPlayer;
        private String mp3FileAddress;


        //Episode
        private Episode mEpisode;
        private String mEpisodeID;
        private String mEpisodeTitle;
        private int totalDuration;
        private String totalDurationString;
        private int currentDuration;
        /**
         * 0 until prepared, 5 playing, 6 paused, 7 stopped or failed.
         */
        private volatile int playStatus;
        /**
         * Together with isStopped and a null mMediaPlayer this ends the looping notification and
         * widget threads on their next check.
         */
        private volatile boolean isPaused;
        private volatile boolean isStopped;
        /**
         * Milliseconds, applied once in onPrepared after playback starts.
         */
        private int seekToPosition;

        //Wifi Lock
        private WifiManager.WifiLock wifiLock;
        //Notification Manager, Builder and ID
        NotificationManager mNotifyManager;
        NotificationCompat.Builder mBuilder;
        private int notificationID;
        //Buffer Progress
        private int mBufferProgress;
        /**
         * Chosen in the constructor and read by run to decide whether to check the network and
         * take a Wi-Fi lock.
         */
        private int mediaType;

        private boolean isDownloaded;
        /**
         * Prefix for the playing notification text, "Stream: " for streamed episodes and empty for
         * downloaded ones.
         */
        private String nPlayTypeMsg;
        /**
         * Last formatted position written by the playing notification loop; the paused
         * notification and paused widget reuse it, so they show where playback stopped.
         */
        private String nDurationPlayed = "";

        private AppWidgetManager mWidgetManager;


        /**
         * Building a player starts playback at once; getEpisode must return an episode for this
         * ID, since getId is called on it straight away.
         */
        public EpisodePlayer(String ID, int seekToPos) {

            mEpisode = mEpisodeManager.getEpisode(ID);
            mEpisodeID = mEpisode.getId();
            mEpisodeTitle = mEpisode.getTitle();
            isDownloaded = mEpisodeManager.getDownloadStatus(mEpisodeID);
            // One fixed ID is used by every notify and startForeground call, so each update
            // replaces the same notification.
            notificationID = 786;

            mWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            if (isDownloaded) {
                mp3FileAddress = getLocalFileAddress(mEpisode.getLink());
                mediaType = 10;
                nPlayTypeMsg = "";
            } else {
                mp3FileAddress = mEpisode.getLink();
                mediaType = 9;
                nPlayTypeMsg = "Stream: ";
            }

            seekToPosition = seekToPos;

            // Constructing the player is what starts it; callers never call startPlayback
            // themselves.
            startPlayback();
        }

        /**
         * Each call runs run on a fresh thread, which creates another MediaPlayer and overwrites
         * mMediaPlayer.
         */
        public void startPlayback() {
            Thread thread = new Thread(this);
            thread.start();
        }

        /**
         * When a stream is requested offline, only an error signal is sent and no MediaPlayer is
         * created, so pause, resume and seek all find mMediaPlayer null and do nothing.
         */
        @Override
        public void run() {
            //9 = streamed media, 10 = downloaded media
            if (mediaType == 9) {
                if (Helper.isOnline(mAppContext)) {
                    // playStatus is still 0 here, so this only creates the "Buffering..."
                    // notification through initNotification; the switch in the update thread
                    // matches no case.
                    updateNotification(playStatus);
                    // Held only for streams, so the Wi-Fi radio stays up while the screen is off;
                    // downloaded files skip it.
                    acquireWifiLock();
                    initMediaPlayer();
                } else {
                    Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                            mEpisodeID, 102, 8,
                            "Unable to Stream", "Network is not available, Please turn " +
                                    "on Wi-Fi or Mobile data and try again.");
                }
            } else if (mediaType == 10) {
                initMediaPlayer();
            }
        }

        /**
         * The partial wake lock keeps the CPU running during playback with the screen off. On a
         * setup failure the error is signalled and shown and the Wi-Fi lock released, but the
         * listeners are still attached.
         */
        public void initMediaPlayer() {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(mp3FileAddress));
                // Returns at once; start, the seek and the status broadcast all happen later in
                // onPrepared.
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException |
                    IllegalStateException | IOException e) {
                Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                        mEpisodeID, 102, 8,
                        "Unable to Play", e.toString());
                releaseWifiLock();
                // Status 2 draws a dismissible error notification and touches neither the widget
                // nor playStatus.
                updateNotification(2);
            }

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releaseWifiLock();
                    stopPlayback();
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // Starts first, then seeks when a position was requested and fits: 90000 with
                    // a 3600000 ms episode seeks to 1:30, while 0 or anything past the duration
                    // plays from the beginning.
                    mp.start();

                    if (seekToPosition != 0 && seekToPosition <= mp.getDuration()) {
                        mp.seekTo(seekToPosition);
                    }
                    // Stored once here; getTotalDuration, getBufferProgress and the notification
                    // text all use this value.
                    totalDuration = mp.getDuration();
                    totalDurationString = Helper.milliSecondsToTimer(mp.getDuration());
                    //Set the status to playing
                    playStatus = 5;

                    //send signal
                    Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                            mEpisodeID, 102, playStatus, null, null);
                    Log.i("PLAYER SERVICE", "sending" + mEpisodeID);

                    //Update the Notification
                    updateNotification(playStatus);
                    //Update the Widget
                    updateWidget(playStatus);
                }
            });
            //Media Player Error Listener
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    // Status 7 and isStopped stop the update loops, but the notification is drawn
                    // with case 2 so it can be dismissed. The failed player and the Wi-Fi lock are
                    // released. Returning true tells MediaPlayer the error was handled, so the
                    // completion listener is not called as well.
                    playStatus = 7;
                    isStopped = true;
                    mp.release();
                    mMediaPlayer = null;
                    releaseWifiLock();
                    updateNotification(2);

                    return true;
                }
            });
            //Buffering progress listener
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Percent of the whole media buffered so far, 0 to 100.
                    mBufferProgress = percent;
                }
            });
        }

        /**
         * Does nothing when there is no MediaPlayer, as before the first run or after a stop.
         * Setting isPaused ends the playing loops in the update threads, and the new threads then
         * draw the paused state.
         */
        public void pausePlayback() {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                isPaused = true;
                playStatus = 6;

                //send a local broadcast about the play status
                Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                        mEpisodeID, 102, playStatus, null, null);

                //Update the Notification
                updateNotification(playStatus);
                //Update the Widget
                updateWidget(playStatus);
            }
        }

        /**
         * Both flags are cleared before updateNotification(5) and updateWidget(5), so the new loop
         * threads pass their while condition instead of exiting at once.
         */
        public void resumePlayback() {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                isPaused = false;
                isStopped = false;
                playStatus = 5;

                //send a local broadcast about the play status
                Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                        mEpisodeID, 102, playStatus, null, null);

                //Update the Notification
                updateNotification(playStatus);
                //Update the Widget
                updateWidget(playStatus);
            }
        }

        /**
         * Flags are set and the field nulled before the update threads start, so the looping ones
         * exit. The completion listener also calls this, which is why a finished episode reports 7
         * while the service keeps the player object.
         */
        public void stopPlayback() {
            if (mMediaPlayer != null) {
                playStatus = 7;
                isStopped = true;
                mMediaPlayer.release();
                mMediaPlayer = null;

                //send a local broadcast about the play status
                Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                        mEpisodeID, 102, playStatus, null, null);

                //Update the Notification
                updateNotification(playStatus);
                //Update the Widget
                updateWidget(playStatus);

                releaseWifiLock();
            }
        }

        /**
         * Seeks in place while playing; when paused it resumes first and then seeks. During
         * preparation or after a stop the request is ignored. The signal repeats the current
         * status so listeners refresh their position.
         */
        public void seekTo(int seekTo) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(seekTo);
                Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                        mEpisodeID, 102, playStatus, null, null);
            } else if (mMediaPlayer != null && isPaused) {
                resumePlayback();
                mMediaPlayer.seekTo(seekTo);
                Helper.sendSignal(mAppContext, "com.elnerel.edl.actionUpdateMediaPlayer",
                        mEpisodeID, 102, playStatus, null, null);
            }
        }

        /**
         * Starts from the cached currentDuration, which only getCurrentDuration refreshes, so the
         * base can trail the real position by up to one update interval; a cache of 60000 and a
         * step of 15000 seek to 75000.
         */
        public void seekForward(int forward) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(currentDuration + forward);
            }
        }

        /**
         * No lower clamp: a cache of 5000 and a step of 15000 pass -10000 to seekTo.
         */
        public void seekBackward(int backward) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(currentDuration - backward);
            }
        }

        /**
         * True only when this player is prepared, actually playing and holds the given episode.
         */
        public boolean isPlaying(String episodeID) {

            if (mMediaPlayer != null && mMediaPlayer.isPlaying() && mEpisodeID.equals(episodeID)) {
                return true;
            } else {
                return false;
            }

        }

        public String getEpisodeID() {
            return mEpisodeID;
        }

        public boolean isPaused() {
            return isPaused;
        }

        public int getPlayStatus() {
            return playStatus;
        }

        public String getTotalDurationString() {
            return totalDurationString;
        }

        public int getTotalDuration() {
            return totalDuration;
        }

        /**
         * Estimates the buffered time ahead as the buffered percent of the remaining time: total
         * 600000, position 200000 and 50 percent give 0.5 × 400000 = 200000 ms.
         */
        public int getBufferProgress() {
            int result = 5000;
            try {
                int remaining = totalDuration - currentDuration;
                float buffer = (mBufferProgress / 100f) * remaining;
                result = (int) buffer;
            } catch (NullPointerException exception) {

            }
            return result;

        }

        /**
         * Buffered percent of the whole length in milliseconds; 25 percent of 600000 gives 150000.
         */
        public int progressToTimer() {
            return (int) ((mBufferProgress / 100.0) * totalDuration);

        }

        /**
         * Refreshes the cache only while a live player exists; after a stop or error the last
         * known position is returned.
         */
        public int getCurrentDuration() {
            if (mMediaPlayer != null && playStatus != 7 && !isStopped) {
                currentDuration = mMediaPlayer.getCurrentPosition();

            }
            return currentDuration;
        }

        /**
         * Creates and acquires the lock only the first time; the field stays set after release, so
         * a later call on the same player does nothing.
         */
        private void acquireWifiLock() {
            if (wifiLock == null) {
                wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "EDLAudioServiceWifiLock");
                wifiLock.acquire();
            }
        }

        /**
         * A Wi-Fi lock is reference-counted by default, and releasing one that is not held throws,
         * so the isHeld check lets completion, stop and error each call this in turn.
         */
        private void releaseWifiLock() {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        /**
         * Called lazily from the first updateNotification. The tap intent opens
         * MediaPlayerActivity for this episode, and FLAG_UPDATE_CURRENT with request code 0 makes
         * the latest episode's extras replace earlier ones.
         */
        public void initNotification() {
            mNotifyManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setContentTitle(mEpisodeTitle);
            mBuilder.setTicker(mEpisodeTitle);
            mBuilder.setContentText("Buffering...");
            mBuilder.setSmallIcon(R.drawable.ic_action_play);
            Bitmap lIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edl_logo_94x94);
            mBuilder.setLargeIcon(lIcon); // This is the big Icon to left in the notification

            //Create an intent that would takeover the controls of the app.
            Intent resultIntent = new Intent(getApplicationContext(), MediaPlayerActivity.class);
            resultIntent.putExtra("com.edl.app.episodeId", mEpisodeID);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            // Ongoing notifications cannot be swiped away; only the error case clears the flag.
            mBuilder.setOngoing(true);
            mNotifyManager.notify(notificationID, mBuilder.build());
        }

        /**
         * Every call spawns its own thread, so a playing loop runs until the next pause or stop
         * changes the flags it checks. Status 5 also calls startForeground on each pass, making
         * this notification the foreground one.
         */
        public void updateNotification(final int status) {
            if (mNotifyManager == null) {
                initNotification();
            }

            Thread updateNotification;

            updateNotification = new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case 5:
                            mBuilder.setSmallIcon(R.drawable.ic_action_play);

                            // The flags and the player field are volatile, so the loop sees
                            // changes from other threads on its next check, at most about 500 ms
                            // later.
                            while (mMediaPlayer != null && !isStopped && !isPaused) {
                                try {


                                    nDurationPlayed = Helper.milliSecondsToTimer(getCurrentDuration());
                                    mBuilder.setContentText(nPlayTypeMsg + nDurationPlayed + "/" + totalDurationString);
                                    //Update the Notification
                                    startForeground(notificationID, mBuilder.build());
                                    Thread.sleep(500);
                                } catch (InterruptedException | NullPointerException | IllegalStateException e) {

                                }
                            }
                            break;
                        case 6:
                            mBuilder.setSmallIcon(R.drawable.ic_action_pause);
                            mBuilder.setContentText("Paused: " + nDurationPlayed + "/" + totalDurationString);
                            //Update the Notification
                            mNotifyManager.notify(notificationID, mBuilder.build());
                            break;
                        case 7:
                            // Passing true takes the service out of the foreground and removes the
                            // notification as well.
                            stopForeground(true);
                            break;
                        case 2:
                            //Setting it to false, so that this notification can be
                            //cleared. even if it is from a foreground service.
                            mBuilder.setOngoing(false);
                            mBuilder.setSmallIcon(R.drawable.ic_action_error);
                            mBuilder.setContentText("Unable to play episode becasue of an error, Try again later.");
                            //Update the Notification
                            mNotifyManager.notify(notificationID, mBuilder.build());
                    }
                }
            });
            updateNotification.start();
        }


        /**
         * Uses the same one-thread-per-call pattern as updateNotification, refreshing every second
         * while playing. The ComponentName targets every AppWidget instance, and statuses other
         * than 5, 6 and 7 change nothing.
         */
        public void updateWidget(final int status) {
            Thread updateWidget;
            updateWidget = new Thread(new Runnable() {
                @Override
                public void run() {
                    String current;
                    switch (status) {
                        case 5:
                            ComponentName playWidget = new ComponentName(mAppContext, AppWidget.class);
                            RemoteViews play = Helper.buildRemoteViews(mAppContext, mEpisodeID);
                            play.setTextViewText(R.id.widgetTitle, mEpisodeTitle);
                            play.setViewVisibility(R.id.widgetPlayButton, View.GONE);
                            play.setViewVisibility(R.id.widgetStopButton, View.VISIBLE);
                            while (mMediaPlayer != null && !isStopped && !isPaused) {
                                try {
                                    current = Helper.milliSecondsToTimer(getCurrentDuration());
                                    play.setTextViewText(R.id.widgetDuration, current + "/" + totalDurationString);
                                    mWidgetManager.updateAppWidget(playWidget, play);
                                    Thread.sleep(1000);
                                } catch (InterruptedException | NullPointerException | IllegalStateException e) {

                                }
                            }
                            break;
                        case 6:
                            ComponentName pauseWidget = new ComponentName(mAppContext, AppWidget.class);
                            RemoteViews pause = Helper.buildRemoteViews(mAppContext, mEpisodeID);
                            pause.setTextViewText(R.id.widgetTitle, mEpisodeTitle);
                            // Reuses the position text written by the notification loop, since
                            // this thread never reads the player.
                            pause.setTextViewText(R.id.widgetDuration, nDurationPlayed + "/" + totalDurationString);
                            pause.setViewVisibility(R.id.widgetStopButton, View.GONE);
                            pause.setViewVisibility(R.id.widgetPlayButton, View.VISIBLE);

                            //Update the Widget
                            mWidgetManager.updateAppWidget(pauseWidget, pause);
                            break;
                        case 7:
                            ComponentName stopWidget = new ComponentName(mAppContext, AppWidget.class);
                            // Builds a plain layout rather than Helper.buildRemoteViews and shows
                            // the publish date in place of a playing time.
                            RemoteViews stop = new RemoteViews(mAppContext.getPackageName(), R.layout.widget_layout);
                            stop.setTextViewText(R.id.widgetTitle, mEpisodeTitle);
                            stop.setTextViewText(R.id.widgetDuration, mEpisode.getPublishDate());
                            stop.setViewVisibility(R.id.widgetStopButton, View.GONE);
                            stop.setViewVisibility(R.id.widgetPlayButton, View.VISIBLE);

                            //Update the Widget
                            mWidgetManager.updateAppWidget(stopWidget, stop);
                            break;
                        default:

                            break;
                    }
                }
            });

            updateWidget.start();

        }

    }

    /**
     * Lets same-process clients get the service instance directly and then call its query methods
     * or read mEpisodePlayer.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * One binder instance is returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public String toString() {
        // A fixed label rather than the default class-and-hash string.
        return "EDLAudioPlayerService";
    }


}
