/*
 * Base class for the app's Robolectric tests. Before each test it clears the app's static
 * singletons, points the shared feed host at a fresh twelve-episode feed, registers media info and
 * creates the three services. During a test, idle and waitFor pump the main Looper, hand queued
 * started-service intents to the services and finish media preparation. Subclasses open screens
 * with launch, read list rows through episodes, row and text, and check controls with
 * assertShowWhole, drawn and changedShare.
 */
package com.elnerel.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerel.edl.activities.EpisodeListActivity;

import com.elnerel.edl.controller.CommentsManager;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.controller.EpisodeStatusDB;
import com.elnerel.edl.fragments.MiniPlayerFragment;
import com.elnerel.edl.services.AudioPlayerService;
import com.elnerel.edl.services.DownloadService;
import com.elnerel.edl.services.UpdateService;
import com.elnerel.edl.util.XMLFetcher;
import com.quickblox.core.server.Backend;

import feedhost.FeedHost;
import feedhost.SampleFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, as README.md's Start section describes: the
 * feed host stand-in as HTTP proxy, the three services created and bound, started-service intents
 * delivered to them, media info for what is played, and the singletons reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
    /**
     * Static, so one host serves every test in the JVM; startHost creates it once and afterwards
     * only re-roots it and resets its options.
     */
    protected static FeedHost feedHost;
    protected File feedRoot;
    protected Application app;
    protected AudioPlayerService audioService;
    protected DownloadService downloadService;
    protected UpdateService updateService;
    private NetworkInfo onlineNetwork;
    private int startId;
    /**
     * The create listener may add to this list from the app's own threads; the copy-on-write list
     * lets finishPreparing iterate while another thread adds a player.
     */
    protected final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    @Before
    public void startHost() throws Exception {
        // Nulling these static fields makes the next getter build a fresh instance, so no
        // episodes, database, session, playing episode or broadcast receivers carry over from an
        // earlier test. A misspelled field name throws NoSuchFieldException and fails the setup.
        setStatic(EpisodeManager.class, "sEpisodeManager", null);
        setStatic(EpisodeStatusDB.class, "mEpisodeStatusDB", null);
        setStatic(CommentsManager.class, "sNotesManager", null);
        setStatic(CommentsManager.class, "mQBSession", null);
        setStatic(MiniPlayerFragment.class, "mCurrentEpisodePlaying", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // A new Backend drops the users and objects that earlier tests created.
        setStatic(Backend.class, "sInstance", new Backend());

        app = RuntimeEnvironment.getApplication();
        // Kept so that setOnline(true) can put back the network that was active at the start.
        onlineNetwork = connectivity().getActiveNetworkInfo();
        feedRoot = Files.createTempDirectory("feed").toFile();
        // Every test starts from twelve episodes in a new temp directory; a test that writes 14
        // makes episodes 13 and 14 new.
        SampleFeed.write(feedRoot, 12);
        if (feedHost == null) {
            feedHost = new FeedHost(feedRoot);
        }
        feedHost.setRoot(feedRoot);
        // Resets what a test may have changed on the shared host; ranges starts empty, so the
        // requests counted in AutoRefreshTest are only the current test's.
        feedHost.chunkDelayMillis = 0;
        feedHost.noLengthNoRanges = false;
        feedHost.ranges.clear();
        feedHost.useAsProxy();

        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Media info covers all fourteen episodes a test may write, under both the feed's URL and
        // the downloaded file's path, so the shadow player knows playback from a stream and from
        // storage. Each lasts 600000 ms; the negative preparation delay keeps a player in
        // PREPARING until finishPreparing calls its listener.
        for (int n = 1; n <= 14; n++) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, -1);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SampleFeed.mediaUrl(n)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localFile(n).getAbsolutePath()), info);
        }

        ServiceController<AudioPlayerService> audio = Robolectric.buildService(AudioPlayerService.class);
        ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class);
        // Binding to either service hands back the binder its onBind returns; get() is the same
        // instance that create() then starts, so binding and onStartCommand reach one service
        // object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), download.get().onBind(null));
        audioService = audio.create().get();
        downloadService = download.create().get();
        updateService = Robolectric.buildService(UpdateService.class).create().get();
        // Runs the work that the services' onCreate posted before the test begins.
        idle();
    }

    @After
    public void stopHost() {
        // Stops playback and removes every active download, so no player or download work runs on
        // into the next test.
        if (audioService.mEpisodePlayer != null) {
            audioService.mEpisodePlayer.stopPlayback();
        }
        for (String id : downloadService.getActiveDownloadsIds()) {
            downloadService.removeTask(id);
        }
        idle();
    }

    protected EpisodeListActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // what those steps posted.
        EpisodeListActivity activity = Robolectric.buildActivity(EpisodeListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches as on the first run and dismisses the welcome dialog. */
    protected EpisodeListActivity launchAndDismissWelcome() {
        EpisodeListActivity activity = launch(null);
        // This depends on firstRun being unset; after storeFeed no welcome dialog appears and
        // these checks fail.
        AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Welcome to Everyday Linux", shadowOf(welcome).getTitle().toString());
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the first page of episodes", () -> episodes(activity) != null);
        return activity;
    }

    protected static ListAdapter episodes(EpisodeListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listHolder);
        // The list carries header or footer views, so its adapter is a HeaderViewListAdapter;
        // unwrapping it makes positions count episodes only. This returns null while the list or
        // its adapter is missing, and waitFor conditions rely on that.
        return list == null || list.getAdapter() == null ? null
                : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    protected static View row(EpisodeListActivity activity, int position) {
        // Builds a fresh row without a view to reuse; the row is not attached to the list, but its
        // click listeners still act.
        return episodes(activity).getView(position, null, (ListView) activity.findViewById(R.id.listHolder));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each control shows whole on the screen, and at least 32 dp wide. */
    protected static void assertShowWhole(View... controls) {
        for (View control : controls) {
            int[] at = new int[2];
            // Example of a pass: a control at x 300 and 40 wide, on a root 480 wide, ends at 340
            // and is at least 32 wide. The failure message names the control by its resource entry
            // name, so every control passed in needs an id.
            control.getLocationOnScreen(at);
            String where = control.getResources().getResourceEntryName(control.getId()) + " at " + at[0]
                    + ", " + control.getWidth() + " wide";
            assertTrue(where, at[0] >= 0 && at[0] + control.getWidth() <= control.getRootView().getWidth()
                    && control.getWidth() >= 32);
        }
    }

    /** The control as it is drawn now. */
    protected static Bitmap drawn(View control) {
        // The control must already be laid out with a non-zero size, because createBitmap rejects
        // zero; the class's NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888);
        control.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The share of pixels that differ between two drawings of the same control. */
    protected static double changedShare(Bitmap before, Bitmap after) {
        // Both drawings must be the same size, since only before's area is compared. Example: 400
        // differing pixels in a 40 by 40 drawing give 400 / 1600 = 0.25.
        int changed = 0;
        for (int x = 0; x < before.getWidth(); x++) {
            for (int y = 0; y < before.getHeight(); y++) {
                changed += before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
            }
        }
        return changed / (double) (before.getWidth() * before.getHeight());
    }

    /** Stores the sample feed as an earlier run would have, and marks the first run done. */
    protected void storeFeed() throws Exception {
        EpisodeManager manager = EpisodeManager.getEpisodeManager(app);
        manager.loadAllEpisodes();
        // The feed is parsed from the host's feed URL, which the proxy routes to feedHost, and
        // handed to savePodcasts after the manager has loaded what is stored.
        manager.savePodcasts(new XMLFetcher().parse("http://podcast.example/feeds/show/feed.xml"));
        // commit writes synchronously, so a launch that follows already sees the first run as
        // done.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
        // Drops the record of this fetch, so a test counts only the requests the app makes itself.
        feedHost.ranges.clear();
    }

    /** Where the app keeps the downloaded media of episode number. */
    protected File localFile(int number) {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        // Removes the leading /media from the sample's media path and appends the rest, starting
        // with its slash, to the app's folder name under the public Podcasts directory.
        return new File(podcasts, "EverydayLinux" + SampleFeed.mediaPath(number).substring("/media".length()));
    }

    protected ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void setOnline(boolean online) {
        // A null active network makes Helper.isOnline return false.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? onlineNetwork : null);
    }

    /** Runs what is due on the main Looper and hands started services their intents. */
    protected void idle() {
        // One pass can leave new work: a delivered intent may post to the Looper, and a Looper
        // task may start a service or a player. Three passes let such chains settle.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            finishPreparing();
        }
    }

    /** Waits for the app's own threads, idling the main Looper, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 30 s of wall time. The condition is checked before the deadline, so a
        // result that arrives during the last pass still counts.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives the app's background threads time to run between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The app sets its prepared listener after prepareAsync, on its own thread; media is prepared
     * here once the listener is there, as the time a real stream takes to buffer allows.
     */
    private void finishPreparing() {
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.PREPARING && player.getOnPreparedListener() != null) {
                player.invokePreparedListener();
            }
        }
    }

    /** As Android would: each started-service intent reaches its service's onStartCommand. */
    private void deliverStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so no intent is delivered twice.
        // Each intent for UpdateService goes to it whatever its action, null actions are skipped
        // for the other two services, and intents for any other component are dropped. startId
        // goes up by one per delivered intent and starts from 1 in each test, because JUnit makes
        // a new instance for every test.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(UpdateService.class.getName())) {
                updateService.onStartCommand(intent, 0, ++startId);
            } else if (intent.getAction() == null) {
                continue; // bindService records its intent there too
            } else if (service.equals(AudioPlayerService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (service.equals(DownloadService.class.getName())) {
                downloadService.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields that owner itself declares. setAccessible lets a
        // private field be written, and the null receiver is what writing a static field needs.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
