package com.elnerel.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerel.edl.activities.EpisodeListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppHost {

    private EpisodeListActivity launch() {
        EpisodeListActivity activity = Robolectric.buildActivity(EpisodeListActivity.class).setup().get();
        idle();
        return activity;
    }

    private ListAdapter episodes(EpisodeListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listHolder);
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private String rowText(EpisodeListActivity activity, int position, int id) {
        ListView list = (ListView) activity.findViewById(R.id.listHolder);
        View row = episodes(activity).getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsWelcomeThenListsTheFeed() {
        EpisodeListActivity activity = launch();
        AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Welcome to Everyday Linux", shadowOf(welcome).getTitle().toString());
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the first page of episodes", () -> episodes(activity) != null);
        assertEquals(10, episodes(activity).getCount());
        assertEquals("Episode 12: Everyday Linux 12", rowText(activity, 0, R.id.podcastTitleLabel));
        assertEquals("Mon, 24 Mar 2014 ", rowText(activity, 0, R.id.dateLabel));
        assertEquals("01:14:24", rowText(activity, 0, R.id.durationOnButton));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstRun", true));
        assertTrue(app.getFileStreamPath("episodes.json").exists());
    }
}
