package com.elnerel.edl;

import android.widget.ListAdapter;

import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.models.Episode;

import org.junit.Test;

/**
 * Starts the app as its launcher would, with this machine as its host (see README.md): the first
 * run's welcome dialog is dismissed and the episodes that the first screen lists are printed.
 */
public class Start extends AppHost {

    @Test
    public void start() {
        EpisodeListActivity activity = launchAndDismissWelcome();
        ListAdapter episodes = episodes(activity);
        System.out.println(activity.getTitle() + ":");
        for (int i = 0; i < episodes.getCount(); i++) {
            System.out.println("  " + ((Episode) episodes.getItem(i)).getTitle());
        }
    }
}
