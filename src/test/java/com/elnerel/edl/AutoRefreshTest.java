/*
 * Checks the feed auto-refresh. The settings screen and the boot broadcast set, cancel or replace
 * the repeating alarm. When the alarm fires, the app fetches the feed and stores new episodes,
 * then either downloads them or posts a notification, depending on the auto-download setting. A
 * feed with nothing new leaves storage, notifications and downloads as they were.
 */
package com.elnerel.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.activities.SettingsActivity;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.fragments.EpisodeListFragment;

import feedhost.SampleFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

public class AutoRefreshTest extends AppHost {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void settingsSetCancelAndRescheduleTheAlarm() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefrenceFrame);
        CheckBoxPreference autoRefresh = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.prefKeyAutoRefresh));
        ListPreference interval = (ListPreference) fragment.findPreference(app.getString(R.string.prefKeyFeedRefreshInterval));

        // Unchecking cancels the alarm, checking sets it at the default interval of 28800000 ms
        // (eight hours), and a new interval replaces the alarm rather than adding a second one.
        autoRefresh.setChecked(false);
        idle();
        assertNull(alarms().getNextScheduledAlarm());
        autoRefresh.setChecked(true);
        idle();
        assertEquals(28800000L, alarms().getNextScheduledAlarm().interval);
        interval.setValue("3600000");
        idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(3600000L, alarms().getNextScheduledAlarm().interval);

        // A closed settings screen no longer hears the settings.
        screen.pause().stop().destroy();
        // Nothing is asserted after this write; the test fails here only if a listener that is
        // still registered throws.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefKeyFeedRefreshInterval), "7200000").commit();
    }

    @Test
    public void bootSetsTheAlarmOnlyWhileAutoRefreshIsOn() {
        // Moving the clock 9 hours on keeps elapsed time far from zero, so a trigger at now plus
        // the interval cannot pass for a trigger at the interval alone.
        ShadowSystemClock.advanceBy(Duration.ofHours(9));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // With no auto-refresh setting stored, boot still sets the alarm, so auto-refresh counts
        // as on by default.
        assertEquals(28800000L, alarm.interval);
        // The first refresh comes one interval from now.
        assertEquals(SystemClock.elapsedRealtime() + 28800000L, alarm.triggerAtTime);

        // With the earlier alarm cleared, a null below can only mean that the second boot set
        // none.
        alarms().getScheduledAlarms().clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefKeyAutoRefresh), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(alarms().getNextScheduledAlarm());
    }

    /** Sets the alarm as the first run does, and lets it go off. */
    private void alarmGoesOff() throws Exception {
        app.sendBroadcast(new Intent("com.edl.app.action.AUTO_REFRESH_SET_ALARM"));
        idle();
        // Sending the alarm's PendingIntent does what AlarmManager would do when the alarm goes
        // off; idle then delivers what it starts.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void newEpisodesAreStoredAndDownloaded() throws Exception {
        storeFeed();
        // Rewriting the feed with 14 episodes adds numbers 13 and 14 to the 12 that storeFeed
        // stored.
        SampleFeed.write(feedRoot, 14);
        alarmGoesOff();
        waitFor("the two new downloads", () -> localFile(14).length() == SampleFeed.media(14).length
                && localFile(13).length() == SampleFeed.media(13).length && downloadService.getActiveDownloadsIds().isEmpty());
        // Dropping the singleton makes the manager read storage again, so a count of 14 shows the
        // new episodes were saved and not only held in memory.
        setStatic(EpisodeManager.class, "sEpisodeManager", null);
        assertEquals(14, EpisodeManager.getEpisodeManager(app).getTotalEpisodeCount());
    }

    @Test
    public void withoutAutoDownloadANotificationOpensTheList() throws Exception {
        storeFeed();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefKeyAutoDownload), false).commit();
        SampleFeed.write(feedRoot, 14);
        alarmGoesOff();
        waitFor("the notification", () -> !notifications().isEmpty());
        // Two new episodes give the text "2 New Episodes"; with auto-download off, episode 14 gets
        // no local file.
        assertEquals("2 New Episodes", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(!localFile(14).exists());

        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The notification's saved intent opens the episode list fragment, whose first row is the
        // newest episode, 14.
        EpisodeListActivity list = launch(tap);
        assertTrue(list.getFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof EpisodeListFragment);
        assertEquals(SampleFeed.title(14), text(row(list, 0), R.id.podcastTitleLabel));
    }

    @Test
    public void anUnchangedFeedStoresAndShowsNothing() throws Exception {
        storeFeed();
        long stored = app.getFileStreamPath("episodes.json").lastModified();
        alarmGoesOff();
        // storeFeed cleared the host's record, so one entry means the refresh has fetched the
        // feed; the sleep and the idle give the app time to act on the result before the checks.
        waitFor("the feed request", () -> feedHost.ranges.size() == 1);
        Thread.sleep(300);
        idle();
        assertTrue(notifications().isEmpty());
        // With nothing new in the feed, episodes.json is not rewritten, so its modified time stays
        // as storeFeed left it.
        assertEquals(stored, app.getFileStreamPath("episodes.json").lastModified());
        assertTrue(downloadService.getActiveDownloadsIds().isEmpty());
    }
}
