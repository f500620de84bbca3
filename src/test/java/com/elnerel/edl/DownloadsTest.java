/*
 * Exercises the episode download flow through the UI. Each test stores the sample feed, launches
 * the episode list and drives a download by opening a row's popup menu and clicking an item by its
 * title. Raising the feed host's chunk delay keeps a transfer running long enough to watch its
 * progress, cancel it or list it. Setting the delay back to zero lets it finish. A download counts
 * as done when the local file matches the sample media's length and the download service no longer
 * reports the episode. Notifications, dialogs and toasts are read back through Robolectric
 * shadows.
 */
package com.elnerel.edl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.fragments.DownloadedFragment;
import com.elnerel.edl.fragments.DownloadsFragment;
import com.elnerel.edl.models.Episode;

import feedhost.SampleFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadsTest extends AppHost {

    /** Opens the row's popup menu and returns the list that shows its items. */
    private ListView openPopup(View row) {
        // idle() runs the click's queued work, so the popup window exists before the shadow's
        // latest popup is read.
        row.findViewById(R.id.popupMenuButton).performClick();
        idle();
        return findList(shadowOf(app).getLatestPopupWindow().getContentView());
    }

    /**
     * Depth-first search that returns the view itself if it is a ListView, otherwise the first
     * ListView found among its children in order, or null. A view that is not a ViewGroup fails
     * the loop condition at once, so a leaf ends the search along its branch.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the menu titles in display order, then dismisses the popup so the next openPopup
     * reads a new window rather than this one.
     */
    private List<String> popupItems(View row) {
        ListView items = openPopup(row);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        shadowOf(app).getLatestPopupWindow().dismiss();
        return titles;
    }

    /**
     * Clicks the first item whose title matches exactly, passing the position as both position and
     * id. If no title matches, the test fails and the popup is left open.
     */
    private void choose(View row, String title) {
        ListView items = openPopup(row);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the popup");
    }

    /**
     * Reads the EpisodeManager singleton's current list, which is newest first, so position 0 is
     * episode 12 of the sample feed.
     */
    private String episodeId(int position) {
        return EpisodeManager.getEpisodeManager(app).getCurrentEpisodesInList().get(position).getId();
    }

    /**
     * Converts the episode number to a list position as 12 - number, so episode 12 is position 0
     * and episode 11 is position 1. A full-length file still counts as not downloaded while the
     * service lists the episode as downloading.
     */
    private boolean downloaded(int number) {
        return localFile(number).length() == SampleFeed.media(number).length
                && !downloadService.isDownloading(episodeId(12 - number));
    }

    /**
     * Collects the text of every posted notification with this title. String.valueOf turns a
     * missing title or text into "null", so the comparison never throws.
     */
    private List<String> notificationTexts(String title) {
        List<String> texts = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        return texts;
    }

    /**
     * Gives null before any alert dialog has been shown, so waitFor conditions can poll safely
     * before the dialog appears.
     */
    private String latestDialogTitle() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void downloadSavesTheEnclosureAndOffersDelete() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        assertEquals(List.of("Download"), popupItems(row(activity, 0)));
        // At 100 ms per chunk the transfer is still running when the popup is checked, so it
        // offers only "Cancel download".
        feedHost.chunkDelayMillis = 100;
        choose(row(activity, 0), "Download");
        waitFor("progress", () -> notificationTexts(SampleFeed.title(12)).toString().contains("Downloading "));
        assertEquals(List.of("Cancel download"), popupItems(row(activity, 0)));
        // With no delay the remaining chunks arrive at once and the download completes.
        feedHost.chunkDelayMillis = 0;
        waitFor("the download", () -> downloaded(12));
        assertArrayEquals(SampleFeed.media(12), Files.readAllBytes(localFile(12).toPath()));
        waitFor("the done notification", () -> notificationTexts(SampleFeed.title(12)).contains("Download Complete"));
        assertEquals(List.of("Delete"), popupItems(row(activity, 0)));

        // Clearing the singleton forces getEpisodeManager to build a new manager, so the
        // downloaded flag must come from stored state and not from memory.
        setStatic(EpisodeManager.class, "sEpisodeManager", null);
        assertTrue(EpisodeManager.getEpisodeManager(app).getInitialEpisodes().get(0).isDownloaded());
    }

    @Test
    public void activeDownloadsListsAndCancels() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // 200 ms chunks keep both downloads active while the Active Downloads screen is opened and
        // read.
        feedHost.chunkDelayMillis = 200;
        choose(row(activity, 0), "Download");
        choose(row(activity, 1), "Download");
        waitFor("some bytes", () -> localFile(12).length() > 0 && localFile(11).length() > 0);

        // Drawer position 1 is Active Downloads.
        DownloadsFragment downloads = (DownloadsFragment) LaunchTest.chooseInDrawer(activity, 1);
        ListView list = (ListView) downloads.getView().findViewById(R.id.downloadsList);
        waitFor("two rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertShowWhole(list.getChildAt(0).findViewById(R.id.downloadListCancelButton));
        // Builds a separate row view for the first entry, episode 12, to read its labels.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(SampleFeed.title(12), text(first, R.id.episodeTitleLabel));
        assertTrue(text(first, R.id.downloadPercentageLabel).matches("\\d+ %"));
        assertTrue(text(first, R.id.downloadSizeLabel).matches("\\d\\.\\dMB/0\\.0MB"));
        assertEquals(100, ((ProgressBar) first.findViewById(R.id.downloadListProgressBar)).getMax());

        // Cancelling episode 12 removes its row at once and leaves episode 11's download running.
        first.findViewById(R.id.downloadListCancelButton).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(!downloadService.isDownloading(episodeId(0)));
        feedHost.chunkDelayMillis = 0;
        // Once the delay is dropped, episode 11 completes and its row leaves the list.
        waitFor("the completed download to leave the list", () -> list.getAdapter().getCount() == 0);
        assertTrue(downloaded(11));
    }

    @Test
    public void maximumDownloadsRefusesAThirdUntilRaised() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        feedHost.chunkDelayMillis = 200;
        choose(row(activity, 0), "Download");
        // Asking again for a download under way takes no second place.
        Helper.sendIntentToDownloadService(app, "com.edl.app.actionDownload", episodeId(0));
        idle();
        choose(row(activity, 1), "Download");
        assertTrue(downloadService.isDownloading(episodeId(1)));
        // The third download exceeds the default limit and brings up the refusal dialog instead of
        // starting.
        choose(row(activity, 2), "Download");
        waitFor("the refusal", () -> "Unable to Process Request".equals(latestDialogTitle()));
        assertTrue(!downloadService.isDownloading(episodeId(2)));

        // The limit is stored as a string. commit() writes synchronously, so the next request
        // already sees a limit of 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefKeyMaxDownloads), "3").commit();
        choose(row(activity, 2), "Download");
        assertTrue(downloadService.isDownloading(episodeId(2)));
    }

    /** Starts the newest episode's download, cancels it part way and returns the partial file's length. */
    private long cancelPartWay(EpisodeListActivity activity) throws Exception {
        feedHost.chunkDelayMillis = 200;
        choose(row(activity, 0), "Download");
        // Waiting for at least 8192 bytes makes sure the file is partial and not empty when the
        // download is cancelled.
        waitFor("some bytes", () -> localFile(12).length() >= 8192);
        choose(row(activity, 0), "Cancel download");
        // The pause gives the cancelled transfer time to stop writing before the file's length is
        // read.
        Thread.sleep(500);
        feedHost.chunkDelayMillis = 0;
        return localFile(12).length();
    }

    @Test
    public void downloadAfterCancelResumesThePartialFile() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        long partial = cancelPartWay(activity);
        assertTrue(partial > 0 && partial < SampleFeed.media(12).length);

        // Clearing the recorded ranges leaves only the requests made by the restart. For example,
        // a partial file of 8192 bytes must produce "bytes=8192-".
        feedHost.ranges.clear();
        choose(row(activity, 0), "Download");
        waitFor("the download", () -> downloaded(12));
        assertTrue(feedHost.ranges.contains("bytes=" + partial + "-"));
        assertArrayEquals(SampleFeed.media(12), Files.readAllBytes(localFile(12).toPath()));
    }

    @Test
    public void aServerWithoutLengthOrRangesStillGivesTheWholeFile() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // The host now sends neither a length nor range support, yet the restart after a cancel
        // must still produce exactly the sample bytes.
        feedHost.noLengthNoRanges = true;
        cancelPartWay(activity);
        choose(row(activity, 0), "Download");
        waitFor("the download", () -> downloaded(12));
        assertArrayEquals(SampleFeed.media(12), Files.readAllBytes(localFile(12).toPath()));
    }

    /** As two Downloaders completing at once do, from their own threads. */
    @Test
    public void downloadsCompletingTogetherAreAllRecorded() throws Exception {
        storeFeed();
        EpisodeManager manager = EpisodeManager.getEpisodeManager(app);
        List<Episode> episodes = manager.loadAllEpisodes();
        Thread[] downloaders = new Thread[2];
        for (int d = 0; d < downloaders.length; d++) {
            // Thread d marks indices d, d+2, d+4 and so on, so thread 0 takes the even indices and
            // thread 1 the odd ones. Each episode is set once, and the two threads call
            // setDownloaded concurrently.
            int first = d;
            downloaders[d] = new Thread(() -> {
                for (int i = first; i < episodes.size(); i += downloaders.length) {
                    manager.setDownloaded(episodes.get(i).getId(), true);
                }
            });
            downloaders[d].start();
        }
        // Joining both threads before checking makes every write finish before any status is read.
        for (Thread downloader : downloaders) {
            downloader.join();
        }
        for (Episode episode : episodes) {
            assertTrue(episode.getTitle(), manager.getDownloadStatus(episode.getId()));
        }
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // With the device offline, the download is refused with a dialog rather than started.
        setOnline(false);
        choose(row(activity, 0), "Download");
        waitFor("the dialog", () -> "Unable to Download".equals(latestDialogTitle()));
    }

    @Test
    public void downloadedListShowsNewDownloadsAndDeletes() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        // Drawer position 2 is the Downloaded list. Sending intents straight to the service
        // bypasses the popup, and a row appears as each download completes.
        DownloadedFragment downloaded = (DownloadedFragment) LaunchTest.chooseInDrawer(activity, 2);
        ListView list = (ListView) downloaded.getView().findViewById(R.id.downloadsList);
        Helper.sendIntentToDownloadService(app, "com.edl.app.actionDownload", episodeId(0));
        waitFor("the row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Helper.sendIntentToDownloadService(app, "com.edl.app.actionDownload", episodeId(1));
        waitFor("the second row", () -> list.getAdapter().getCount() == 2);

        View row = list.getAdapter().getView(0, null, list);
        choose(row, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.titleDelete), shadowOf(confirm).getTitle().toString());
        // The negative button carries out the delete here, as the toast, the removed file and the
        // shorter list show.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Deleted: edl-12.mp3", ShadowToast.getTextOfLatestToast());
        assertTrue(!localFile(12).exists());
        assertEquals(1, list.getAdapter().getCount());
        // The detached row view still opens a popup, which now offers only "Download".
        assertEquals(List.of("Download"), popupItems(row));

        audioService.onStartCommand(new Intent().setAction("com.edl.app.actionPlay")
                .putExtra("com.edl.app.episodeId", episodeId(1)), 0, 1);
        waitFor("playing", () -> audioService.getMediaStatus() == 5);
        // A fresh episode list activity is set up while episode 11 is playing. Deleting the
        // playing episode must be refused and its file kept.
        Robolectric.buildActivity(EpisodeListActivity.class).setup();
        idle();
        choose(list.getAdapter().getView(0, null, list), "Delete");
        assertEquals(app.getString(R.string.dialogTitleUnableToDelete), latestDialogTitle());
        assertTrue(localFile(11).exists());
    }

    @Test
    public void downloadNotificationTapOpensActiveDownloadsThenDownloaded() throws Exception {
        storeFeed();
        EpisodeListActivity activity = launch(null);
        feedHost.chunkDelayMillis = 100;
        choose(row(activity, 0), "Download");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        // While the download is running there is one notification, and its content intent opens
        // Active Downloads.
        Intent downloading = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        EpisodeListActivity opened = launch(downloading);
        assertTrue(opened.getFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof DownloadsFragment);

        feedHost.chunkDelayMillis = 0;
        waitFor("the download", () -> downloaded(12));
        waitFor("the done notification", () -> notificationTexts(SampleFeed.title(12)).contains("Download Complete"));
        // After completion the first notification's content intent opens the Downloaded list
        // instead.
        Intent done = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        opened = launch(done);
        assertTrue(opened.getFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof DownloadedFragment);
    }
}
