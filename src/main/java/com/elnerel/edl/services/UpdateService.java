/*
 * Each start checks the network; if online it fetches the episode feed on an AsyncTask, otherwise
 * it stops at once. When the fetch succeeds, onPostExecute compares the fetched count with the
 * stored episode count and saves the feed only if it has grown. It then either asks
 * DownloadService to fetch each new episode or posts a notification with the number of new ones.
 * onStartCommand reads autoDownload before launching the task, so the task uses the setting of the
 * start that launched it.
 */
package com.elnerel.edl.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.models.Episode;
import com.elnerel.edl.util.XMLFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UpdateService extends Service {
	public static final String TAG = UpdateService.class.getSimpleName();
	
    private boolean autoDownload = false;

    private SharedPreferences mSharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Alarm woke me up");
        // If the preference has never been set, automatic download is on.
        autoDownload = mSharedPreferences.getBoolean(getApplicationContext().getString(R.string.prefKeyAutoDownload), true);
        if (Helper.isOnline(getApplicationContext())) {
            new DownloadXmlTask().execute("http://podcast-feed.example/feed.xml");
        } else {
            stopSelf();
        }
        // If the process is killed, the service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    private void showNotification(int numOfNew){
        NotificationManager mNotifyManager;
        NotificationCompat.Builder mBuilder;
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.ic_stat_new_episodes);
        // The one caller passes at least 1, because it runs only when the fetched count exceeds
        // the stored count.
        if(numOfNew == 0) {
            mBuilder.setContentTitle("Everyday Linux");
            mBuilder.setTicker("No New Episode");
            mBuilder.setContentText("No New Episode");
        }
        else if(numOfNew == 1){
            mBuilder.setContentTitle("Everyday Linux");
            mBuilder.setTicker(numOfNew + " New Episode");
            mBuilder.setContentText(numOfNew + " New Episode");
        }
        else if(numOfNew > 1) {
            mBuilder.setContentTitle("Everyday Linux");
            mBuilder.setTicker(numOfNew + " New Episodes");
            mBuilder.setContentText(numOfNew + " New Episodes");
        }

        // A random id between 0 and 554 keeps a new notification from usually replacing an earlier
        // one, though two ids can still collide.
        int id = new Random().nextInt(555);

        Intent resultIntent = new Intent(getApplicationContext(), EpisodeListActivity.class);
        resultIntent.putExtra("com.edl.app.downloadStatus", 11);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        resultIntent,
                        0
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        mNotifyManager.notify(id, mBuilder.build());
    }

    private class DownloadXmlTask extends AsyncTask<String, Void, ArrayList<Episode>> {

        @Override
        protected ArrayList<Episode> doInBackground(String... params) {
            String url = params[0];
            try {
                return new XMLFetcher().parse(url);
            } catch (Exception e) {
                e.printStackTrace();
                if(e.getMessage() != null)
                    Log.i(TAG, e.getMessage());
            }
            // A failed fetch returns null, so onPostExecute skips the update and only stops the
            // service.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<Episode> fetchedEpisodes) {
            if (fetchedEpisodes != null) {
                Log.i(TAG, "Got back a list of: " + fetchedEpisodes.size());

                int oldCount = EpisodeManager.getEpisodeManager(getApplicationContext()).getTotalEpisodeCount();
                int newCount = fetchedEpisodes.size();
                Log.i(TAG, "Original list was of: " + oldCount);
                // Only the counts are compared, so new episodes are counted by the difference. For
                // example, 52 fetched against 50 stored gives 2. A feed whose entries changed but
                // whose size did not is never saved.
                if (newCount > oldCount) {
                    int newEpisodes = fetchedEpisodes.size() - oldCount;
                    EpisodeManager.getEpisodeManager(getApplicationContext()).savePodcasts(fetchedEpisodes);
                    fetchedEpisodes.clear();
                    // The list is refilled from the store, and the first newEpisodes entries of
                    // that list are the ones sent for download, so the result depends on the order
                    // loadAllEpisodes returns.
                    fetchedEpisodes.addAll(EpisodeManager.getEpisodeManager(getApplicationContext()).loadAllEpisodes());
                    if(autoDownload) {
                        final List<Episode> toDownload = new ArrayList<>();
                        for (int i = 0; i < newEpisodes; i++)
                            toDownload.add(fetchedEpisodes.get(i));
                        for (Episode e : toDownload) {
                            // This action is handled by the download case in
                            // DownloadService.onStartCommand, which refuses a request with a
                            // signal once maxDownloads tasks are counted, so extra new episodes
                            // are not queued.
                            Helper.sendIntentToDownloadService(getApplicationContext(), "com.edl.app.actionDownload", e.getId());
                        }
                    }else {
                        showNotification(newEpisodes);
                    }
                }
            }
            // The work of this start is done, whatever the fetch gave.
            stopSelf();
        }
    }
}
