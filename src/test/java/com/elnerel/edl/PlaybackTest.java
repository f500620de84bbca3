/*
 * Robolectric tests that drive episode playback through the list screen, its mini player, the full
 * player screen, the status notification and the home-screen widget, and check what each shows.
 * Each test stores the feed and launches the list, then starts a row with playRow. It then acts on
 * a view or on the service and waits on a polled condition, because the service's state and the
 * screens' updates arrive later rather than at the click. The helpers notificationText and
 * waitForNotification read the text of the notification posted under id 786, which the stream,
 * pause, error and download checks all compare against.
 */
package com.elnerel.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.activities.MediaPlayerActivity;
import com.elnerel.edl.activities.SettingsActivity;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.services.AudioPlayerService;
import com.elnerel.edl.widget.AppWidget;

import feedhost.SampleFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/**
 * The app, audioService and players fields and the storeFeed, launch, row, text, waitFor, idle and
 * assertShowWhole helpers come from AppHost; waitFor takes a description and a condition to poll.
 */
public class PlaybackTest extends AppHost {

    /** Taps the play control of the row at position and waits for the player to report playing. */
    private void playRow(EpisodeListActivity activity, int position) {
        // The id is read before the click, so that the wait checks that the service picked up this
        // row's episode and not merely any episode.
        String id = EpisodeManager.getEpisodeManager(app).getCurrentEpisodesInList().get(position).getId();
        row(activity, position).findViewById(R.id.compoundPlayButton).performClick();
        waitFor("episode " + id + " playing",
                () -> audioService.getCurrentlyPlayingEpisodeID().equals(id) && audioService.getMediaStatus() == 5);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until the service has posted the notification, which is why the caller below copes
        // with a missing one.
        Notification notification = shadowOf(manager).getNotification(786);
        // String.valueOf turns a missing text into "null" rather than throwing, so a comparison
        // with an expected text simply fails and waitFor keeps polling.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void waitForNotification(String text) {
        waitFor("the notification to read " + text, () -> text.equals(notificationText()));
    }

    @Test
    public void rowPlayStreamsAndMiniPlayerPausesResumesAndOpensThePlayer() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        playRow(activity, 0);
        waitFor("the mini player", () -> activity.findViewById(R.id.miniPlayerFragmentContainer).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.miniMediaPlayerPodcastTitle) != null);
        idle();
        // Row 0 is expected to be episode 12, the newest, since the sample feed lists episodes
        // newest first.
        assertEquals(SampleFeed.title(12), text(activity.findViewById(R.id.miniPlayerFragmentContainer), R.id.miniMediaPlayerPodcastTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.miniMediaPlayerPauseButton).getVisibility());
        assertShowWhole(activity.findViewById(R.id.miniMediaPlayerPodcastTitle), activity.findViewById(R.id.miniMediaPlayerPauseButton),
                activity.findViewById(R.id.miniMediaPlayerAddNewNoteButton));
        // A streamed episode's notification prefixes its position and length with "Stream: ".
        waitForNotification("Stream: 00:00/10:00");

        activity.findViewById(R.id.miniMediaPlayerPauseButton).performClick();
        waitFor("paused", () -> audioService.getMediaStatus() == 6
                && activity.findViewById(R.id.miniMediaPlayerPlayButton).getVisibility() == View.VISIBLE);
        waitForNotification("Paused: 00:00/10:00");
        activity.findViewById(R.id.miniMediaPlayerPlayButton).performClick();
        waitFor("playing again", () -> audioService.getMediaStatus() == 5);

        activity.findViewById(R.id.miniMediaPlayerPodcastTitle).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player screen gets the playing episode through the "com.edl.app.episodeId" extra,
        // the same key the other tests use to open it directly.
        assertEquals(audioService.getCurrentlyPlayingEpisodeID(), player.getStringExtra("com.edl.app.episodeId"));
    }

    @Test
    public void playerScreenControlsSeekAndStop() throws Exception {
        storeFeed();
        EpisodeListActivity list = launch(null);
        playRow(list, 0);
        String id = audioService.getCurrentlyPlayingEpisodeID();
        Intent intent = new Intent(app, MediaPlayerActivity.class).putExtra("com.edl.app.episodeId", id);
        // setup() drives the screen through create, start and resume, so its controls are wired
        // before they are clicked.
        ActivityController<MediaPlayerActivity> screen = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        MediaPlayerActivity player = screen.get();
        TextView current = (TextView) player.findViewById(R.id.currentPlayerTime);
        waitFor("the total time", () -> "10:00".equals(((TextView) player.findViewById(R.id.totalPlayerTime)).getText().toString()));
        assertEquals(SampleFeed.title(12), text(player.findViewById(R.id.mainFragmentContainer), R.id.episodeTitleLabel));
        for (int control : new int[]{R.id.pause, R.id.forward, R.id.rewind, R.id.seekbar, R.id.addComment}) {
            assertTrue(player.findViewById(control).isEnabled());
        }
        assertShowWhole(player.findViewById(R.id.rewind), player.findViewById(R.id.pause), player.findViewById(R.id.forward),
                player.findViewById(R.id.addComment));

        player.findViewById(R.id.forward).performClick();
        // The first forward seek uses the default of 15 s, so 00:00 becomes 00:15.
        waitFor("15 s forward", () -> "00:15".equals(current.getText().toString()));
        // commit() writes the new seek length at once, so the very next click already uses it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefKeyForwardSeekSeconds), "30").commit();
        player.findViewById(R.id.forward).performClick();
        // With 30 s set, 00:15 plus 30 gives 00:45; the rewind below still moves back the 15 s
        // default, giving 00:30.
        waitFor("30 s forward", () -> "00:45".equals(current.getText().toString()));
        player.findViewById(R.id.rewind).performClick();
        waitFor("15 s back", () -> "00:30".equals(current.getText().toString()));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        seekBar.setProgress(125);
        // setProgress alone does not seek; the listener's stop-tracking call is what acts, as when
        // a drag is released. Progress 125 is read as seconds: 2 min 5 s, shown as 02:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor("the seek", () -> "02:05".equals(current.getText().toString()));

        player.findViewById(R.id.pause).performClick();
        waitFor("paused", () -> audioService.getMediaStatus() == 6 && player.findViewById(R.id.play).isEnabled());
        player.findViewById(R.id.play).performClick();
        waitFor("playing", () -> audioService.getMediaStatus() == 5 && player.findViewById(R.id.pause).isEnabled());
        // A long press on pause stops playback, which resets both the position and the total time
        // labels to 00:00.
        player.findViewById(R.id.pause).performLongClick();
        waitFor("stopped", () -> audioService.getMediaStatus() == 0 && "00:00".equals(current.getText().toString())
                && "00:00".equals(((TextView) player.findViewById(R.id.totalPlayerTime)).getText().toString()));

        shadowOf(player).clickMenuItem(R.id.menuItemSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        // Once playback has stopped, the list screen behind hides its mini player.
        assertEquals(View.GONE, list.findViewById(R.id.miniPlayerFragmentContainer).getVisibility());

        // A closed player screen no longer hears the seek settings.
        screen.pause().stop().destroy();
        // The commit comes after destroy, so a preference listener left registered by the player
        // screen would be called on a destroyed screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefKeyRewindSeekSeconds), "10").commit();
    }

    @Test
    public void downloadedEpisodePlaysItsLocalFile() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        String id = EpisodeManager.getEpisodeManager(app).getCurrentEpisodesInList().get(0).getId();
        localFile(12).getParentFile().mkdirs();
        // Episode 12's media bytes are written where localFile(12) points and the episode is
        // marked downloaded before playing, so the player reads the file instead of streaming.
        Files.write(localFile(12).toPath(), SampleFeed.media(12));
        EpisodeManager.getEpisodeManager(app).setDownloaded(id, true);
        playRow(activity, 0);
        // Unlike the streamed cases, the expected text has no "Stream: " prefix.
        waitForNotification("00:00/10:00");
    }

    @Test
    public void playingAnotherEpisodeStopsTheFirst() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        playRow(activity, 0);
        // A reference to the first episode's player object is kept, so that its status can still
        // be read after the service moves on to another episode.
        AudioPlayerService.EpisodePlayer first = audioService.mEpisodePlayer;
        Intent intent = new Intent(app, MediaPlayerActivity.class).putExtra("com.edl.app.episodeId", first.getEpisodeID());
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // The screen is bound to the first episode, so it must be playing before the second row
        // starts.
        waitFor("the first episode's screen playing", () -> player.findViewById(R.id.pause).isEnabled());
        playRow(activity, 1);
        // The old player object reports 7 once the second row has taken over playback.
        assertEquals(7, first.getPlayStatus());
        // The first episode's screen shows it stopped, not the second one playing.
        idle();
        assertTrue(player.findViewById(R.id.play).isEnabled());
        assertFalse(player.findViewById(R.id.pause).isEnabled());
        assertEquals(EpisodeManager.getEpisodeManager(app).getCurrentEpisodesInList().get(1).getId(),
                audioService.getCurrentlyPlayingEpisodeID());
    }

    @Test
    public void streamFailuresAreShownAndStopThePlayer() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        setOnline(false);
        // With the network off, the click is made directly rather than through playRow, whose wait
        // for playing would never succeed.
        row(activity, 0).findViewById(R.id.compoundPlayButton).performClick();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Unable to Stream".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // After the failed stream the service reports status 0, the same value the stop checks in
        // the other tests expect.
        assertEquals(0, audioService.getMediaStatus());
        // Audio focus coming back finds no media player to turn up.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        String error = "Unable to play episode becasue of an error, Try again later.";
        setOnline(true);
        playRow(activity, 0);
        waitForNotification("Stream: 00:00/10:00");
        // The last media player created belongs to the current stream; firing its error listener
        // simulates a failure in the middle of playback.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitForNotification(error);
        // The test waits past a second and lets the main looper run, so any later progress update
        // would have been posted, and then checks that the notification still shows the error
        // text.
        Thread.sleep(1200);
        idle();
        assertEquals(error, notificationText());
    }

    @Test
    @Config(shadows = HomeScreen.class)
    public void widgetFollowsThePlayerAndItsButtonsWork() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // Under the HomeScreen shadow the widget is created and inflated from widget_layout, and
        // its view is returned for inspection.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidget.class, R.layout.widget_layout);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetPlayButton).getVisibility());

        playRow(activity, 0);
        waitFor("the playing widget", () -> "00:00/10:00".equals(text(widget, R.id.widgetDuration))
                && widget.findViewById(R.id.widgetStopButton).getVisibility() == View.VISIBLE);
        assertEquals(SampleFeed.title(12), text(widget, R.id.widgetTitle));
        assertEquals(View.GONE, widget.findViewById(R.id.widgetPlayButton).getVisibility());

        // The pause goes through the service and not through a widget button, so the play button
        // can only reappear through an update pushed by the service.
        audioService.mEpisodePlayer.pausePlayback();
        waitFor("the paused widget", () -> widget.findViewById(R.id.widgetPlayButton).getVisibility() == View.VISIBLE);
        widget.findViewById(R.id.widgetPlayButton).performClick();
        waitFor("playing again", () -> audioService.getMediaStatus() == 5
                && widget.findViewById(R.id.widgetStopButton).getVisibility() == View.VISIBLE);
        widget.findViewById(R.id.widgetStopButton).performClick();
        // A stopped widget shows the episode's date in place of the duration: episode 12's pubDate
        // is 6 Jan 2014 plus 11 weeks, which gives Mon, 24 Mar 2014.
        waitFor("the stopped widget", () -> audioService.getMediaStatus() == 0
                && "Mon, 24 Mar 2014 ".equals(text(widget, R.id.widgetDuration)));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetPlayButton).getVisibility());
    }

    @Test
    public void notificationTapOpensThePlayer() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        playRow(activity, 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled because the service may post the notification only after the row's playback has
        // started.
        waitFor("the notification", () -> shadowOf(manager).getNotification(786) != null);
        PendingIntent tap = shadowOf(manager).getNotification(786).contentIntent;
        // The intent saved in the notification's content PendingIntent is used to build the player
        // screen as a tap would start it.
        Intent intent = shadowOf(tap).getSavedIntent();
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        assertEquals(SampleFeed.title(12), text(player.findViewById(R.id.mainFragmentContainer), R.id.episodeTitleLabel));
        // The extra must carry an id, otherwise the screen could not have shown the title checked
        // just above.
        assertFalse(intent.getStringExtra("com.edl.app.episodeId").isEmpty());
    }
}
