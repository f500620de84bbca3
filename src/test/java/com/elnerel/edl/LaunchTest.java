/*
 * Drives the episode list screen through its launch paths. These cover first run with the welcome
 * dialog, later runs from the stored feed, loading more, pull to refresh, offline and broken
 * feeds, the navigation drawer and the options menu. Feed content comes from SampleFeed files
 * under feedRoot, and tests rewrite those files to change what a refresh finds. chooseInDrawer is
 * package-visible and is reused by DownloadsTest to switch the main fragment.
 */
package com.elnerel.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnerel.edl.activities.AboutActivity;
import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.activities.SettingsActivity;
import com.elnerel.edl.activities.SigninActivity;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.fragments.DownloadedFragment;
import com.elnerel.edl.fragments.DownloadsFragment;
import com.elnerel.edl.fragments.EpisodeListFragment;
import com.elnerel.edl.models.Episode;

import feedhost.SampleFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class LaunchTest extends AppHost {

    @Test
    public void firstLaunchShowsWelcomeThenListsTheFeed() {
        EpisodeListActivity activity = launchAndDismissWelcome();
        // The first page shows 10 of the 12 sample episodes, newest first.
        assertEquals(10, episodes(activity).getCount());
        View first = row(activity, 0);
        assertEquals("Episode 12: Everyday Linux 12", text(first, R.id.podcastTitleLabel));
        assertEquals("Mon, 24 Mar 2014 ", text(first, R.id.dateLabel));
        assertEquals("01:14:24", text(first, R.id.durationOnButton));
        assertEquals("Everyday Linux", ((Episode) episodes(activity).getItem(0)).getAuthor());
        View shown = ((ListView) activity.findViewById(R.id.listHolder)).getChildAt(0);
        assertShowWhole(shown.findViewById(R.id.compoundPlayButton), shown.findViewById(R.id.compoundNotesButton),
                shown.findViewById(R.id.popupMenuButton));
        // First run clears the firstRun flag and caches the feed in episodes.json. It schedules a
        // repeating alarm every 28800000 ms, which is 8 hours.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstRun", true));
        assertTrue(app.getFileStreamPath("episodes.json").exists());
        assertEquals(28800000L, shadowOf(alarms()).getNextScheduledAlarm().interval);
    }

    @Test
    public void welcomeShownAgainAfterRotationBelongsToTheNewScreen() {
        ActivityController<EpisodeListActivity> launch = Robolectric.buildActivity(EpisodeListActivity.class).setup();
        idle();
        // Counts the dialogs shown before recreate(), so only the ones shown afterwards are
        // checked.
        int shown = ShadowDialog.getShownDialogs().size();
        launch.recreate();
        idle();
        List<Dialog> again = ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(again.isEmpty());
        for (Dialog welcome : again) {
            // Each welcome dialog shown after recreation must have the new activity as its base
            // context, not the destroyed one.
            assertSame(launch.get(), ((ContextWrapper) welcome.getContext()).getBaseContext());
        }
    }

    @Test
    public void laterLaunchListsStoredEpisodesAndLoadMoreAddsTheRest() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // With a stored feed no welcome dialog appears, and no range request reaches the feed
        // host.
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        assertEquals(10, episodes(activity).getCount());
        assertTrue(feedHost.ranges.isEmpty());

        ListView list = (ListView) activity.findViewById(R.id.listHolder);
        assertEquals(1, list.getFooterViewsCount());
        // Load more adds the remaining 2 episodes, 12 in all, and removes the footer once nothing
        // is left.
        activity.findViewById(R.id.loadMoreButton).performClick();
        assertEquals(12, episodes(activity).getCount());
        assertEquals("Episode 1: Everyday Linux 1", text(row(activity, 11), R.id.podcastTitleLabel));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void pullToRefreshCountsNewEpisodes() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // Rewrites the served feed with 14 episodes, so the refresh finds 2 that were not stored.
        SampleFeed.write(feedRoot, 14);
        pullToRefresh(activity);
        waitFor("the refresh toast", () -> "2 New Episodes".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(14, EpisodeManager.getEpisodeManager(app).getTotalEpisodeCount());
        assertEquals("Episode 14: Everyday Linux 14", text(row(activity, 0), R.id.podcastTitleLabel));

        // Resetting the toasts stops the earlier "2 New Episodes" text from being read by the
        // second wait.
        ShadowToast.reset();
        pullToRefresh(activity);
        waitFor("the second refresh toast", () -> "No New Episodes".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void pullToRefresh(EpisodeListActivity activity) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefresh);
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh directly
        // in place of a swipe gesture. setRefreshing(true) first sets the spinner state that a
        // pull would set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void offlineFirstLaunchOffersRetry() {
        setOnline(false);
        EpisodeListActivity activity = launch(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Unable to Fetch Feed", shadowOf(retry).getTitle().toString());

        setOnline(true);
        // Once the device is back online, the negative button of the failure dialog retries the
        // fetch.
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the episodes after retry", () -> episodes(activity) != null);
        assertEquals(10, episodes(activity).getCount());
    }

    @Test
    public void brokenFeedShowsTheErrorDialog() throws Exception {
        for (String path : SampleFeed.FEED_PATHS) {
            // Writes truncated RSS to every feed path, so parsing fails and the error dialog
            // appears with the progress bar hidden.
            Files.write(new File(feedRoot, path).toPath(), "<rss><channel><item><title>".getBytes());
        }
        EpisodeListActivity activity = launch(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the error dialog", () -> "Error".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(app.getString(R.string.feed_refresh_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.episodeListProgress_bar).getVisibility());
    }

    @Test
    public void drawerRowsSwitchTheMainFragment() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        View downloadsRow = drawerList.getAdapter().getView(1, null, drawerList);
        assertEquals("Active Downloads", text(downloadsRow, R.id.drawerTitle));
        assertNotNull(((ImageView) downloadsRow.findViewById(R.id.drawerItemIcon)).getDrawable());

        assertTrue(chooseInDrawer(activity, 1) instanceof DownloadsFragment);
        assertTrue(chooseInDrawer(activity, 2) instanceof DownloadedFragment);
        assertTrue(chooseInDrawer(activity, 0) instanceof EpisodeListFragment);
    }

    /** Opens the drawer, taps a row, and lets the drawer slide shut. */
    static Fragment chooseInDrawer(EpisodeListActivity activity, int position) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        // Opens the drawer without animation so the item click lands at once.
        drawer.openDrawer(Gravity.START, false);
        drawerList.performItemClick(null, position, position);
        // Steps the main looper 20 ms at a time and advances the drawer's scroll until it is
        // hidden, for at most 100 frames, about 2 seconds. The final idle runs the fragment
        // transaction before the container is read.
        for (int frame = 0; frame < 100 && drawer.isDrawerVisible(Gravity.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    @Test
    public void optionsMenuOpensSettingsAboutAndSignIn() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);

        shadowOf(activity).clickMenuItem(R.id.menuItemSettings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settingsActivity.getFragmentManager()
                .findFragmentById(R.id.prefrenceFrame);
        assertNotNull(preferences.findPreference(app.getString(R.string.prefKeyMaxDownloads)));

        shadowOf(activity).clickMenuItem(R.id.menuItemAbout);
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Everyday Linux 1.0", text(aboutActivity.findViewById(R.id.mainFragmentContainer), R.id.aboutTitle));

        shadowOf(activity).clickMenuItem(R.id.menuItemMainSignin);
        assertEquals(SigninActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menuItemMainSignin).isVisible());
        // The same menu object is read after the signed-in flag is set, and the sign-in item must
        // then be hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("userIsSignedIn", true).commit();
        assertFalse(menu.findItem(R.id.menuItemMainSignin).isVisible());
    }

    private android.app.AlarmManager alarms() {
        return (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
    }
}
