/*
 * Keeps one process-wide episode list, loaded lazily from the JSON file, and hands it to screens
 * ten at a time through a growing partial list. Download flags are not taken from the JSON. After
 * each load, every episode's flag is refreshed from the SQLite status table, and setDownloaded
 * writes both places. On creation the manager binds the download and audio player services with
 * the application context. Their references arrive later through the connection callbacks.
 * mEpisodes and mPartialList share the same episode objects, so a change made through one shows in
 * the other.
 */
package com.elnerel.edl.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elnerel.edl.models.Episode;
import com.elnerel.edl.services.AudioPlayerService;
import com.elnerel.edl.services.DownloadService;

import java.util.ArrayList;

public class EpisodeManager
{
    private static final String FILENAME = "episodes.json";
    private static EpisodeManager sEpisodeManager;
    private ArrayList<Episode>   mEpisodes;
    private Context mAppContext;
    private EpisodeJSONSerializer mSerializer;
    private EpisodeStatusDB mEpisodeStatusDB;
    // download service
    private DownloadService mDownloadService;
    private boolean mDownloadServiceIsBound;

    private AudioPlayerService mAudioPlayerService;
    private boolean mAudioServiceIsBound;

    private static final String TAG = "PodcastManager";

    /**
     * Field initializers run before this body, so both connection objects already exist when they
     * are passed to doBindService. mPartialList has no initializer and must be set here, before
     * any paging call.
     */
    private EpisodeManager(Context appContext)
    {
        this.mAppContext = appContext;
        this.mSerializer = new EpisodeJSONSerializer(mAppContext, FILENAME);
        this.mEpisodeStatusDB = EpisodeStatusDB.getEpisodeStatusDB(mAppContext);

        doBindService(mAppContext, DownloadService.class, mDownloadServiceConnection);
        doBindService(mAppContext, AudioPlayerService.class, mAudioServiceConnection);
        mPartialList = new ArrayList<Episode>();
    }

    /**
     * Creates the single instance on first use and stores the application context rather than the
     * caller's context.
     */
    public static EpisodeManager getEpisodeManager(Context c)
    {
        if(sEpisodeManager == null)
        {
            sEpisodeManager = new EpisodeManager(c.getApplicationContext());
        }
        return sEpisodeManager;
    }

    private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is set only when the system delivers the binder, some time after bindService
            // returns. Methods that call the download service need this to have happened.
            mDownloadService = ((DownloadService.LocalBinder)service).getService();
        }
    };

    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioPlayerService = ((AudioPlayerService.LocalBinder)service).getService();
        }
    };

    private ArrayList<Episode> mPartialList;

    /**
     * Always reloads from the file, replacing mEpisodes, then restarts the page at the first ten.
     * With 25 stored episodes, the list holds indexes 0 to 9. If nothing loads, the partial list
     * is returned unchanged rather than cleared.
     */
    public ArrayList<Episode> getInitialEpisodes()
    {
        try{
            mEpisodes = mSerializer.loadPodcasts();
            Log.i(TAG, "Loaded podcasts from JSON");
            for(Episode tempEpisode:mEpisodes)
            {
                tempEpisode.setDownloaded(getDownloadStatus(tempEpisode.getId()));
            }
        }
        catch (Exception e)
        {
            // Any load or parse failure ends in an empty list. A missing file already yields an
            // empty list inside the serializer.
            mEpisodes = new ArrayList<Episode>();
            Log.i(TAG, "No data in json, returning empty array");
        }

        if(mEpisodes.size()>0)
        {
            int loadCountOneIteration = 10;
            if(mPartialList.size()>0){
                mPartialList.clear();
            }
            for(int i=0; i<loadCountOneIteration && i<mEpisodes.size(); i++)
            {
                mPartialList.add(mEpisodes.get(i));
                Log.i(TAG, "Added an episode to list");
            }
        }

        return mPartialList;
    }


    /**
     * Appends the next page of up to ten after what is already shown. start is the current partial
     * size and end is ten past it. With 25 episodes and 10 shown, it adds indexes 10 to 19, and
     * the next call adds 20 to 24. After that, start equals total and nothing is added.
     */
    public ArrayList<Episode> getMoreEpisodes()
    {
        if(mEpisodes==null)
        {
            try{
                mEpisodes = mSerializer.loadPodcasts();
                Log.i(TAG, "Loaded podcasts from JSON");
                for(Episode tempEpisode:mEpisodes)
                {
                    tempEpisode.setDownloaded(getDownloadStatus(tempEpisode.getId()));
                }
            }
            catch (Exception e)
            {
                mEpisodes = new ArrayList<Episode>();
                Log.i(TAG, "No data in json, returning empty array");
            }
        }
        int loadCountOneIteration = 10;

        int start = mPartialList.size();
        int total = mEpisodes.size();
        int end = start+loadCountOneIteration;
        for(int i=start; i<total; i++)
        {
            if(i==end){
                break;
            }
            mPartialList.add(mEpisodes.get(i));
            Log.i(TAG, "Added an episode to list");
        }

        return mPartialList;
    }

    /**
     * Returns the live partial list, so later paging calls change what callers already hold.
     */
    public ArrayList<Episode> getCurrentEpisodesInList()
    {
        return mPartialList;
    }

    /**
     * Writes mEpisodes as it stands. Any failure, including a list that was never loaded, is
     * reported as false instead of thrown.
     */
    public boolean savePodcasts()
    {
        boolean result = true;
        try{
            mSerializer.savePodcasts(mEpisodes);
            Log.d(TAG, "Podcasts saved to JSON, Size= "+mEpisodes.size());
        }
        catch (Exception e){
            result = false;
            Log.d(TAG, "Failed to save podcasts to json");
        }
        return result;
    }

    /**
     * Copies tempList into mEpisodes only once mEpisodes is loaded. mEpisodes itself is saved as
     * it is.
     */
    public boolean savePodcasts(ArrayList<Episode> tempList)
    {
        // The identity check matters: if tempList is mEpisodes itself, clearing first would empty
        // both lists and save nothing.
        if(mEpisodes!=null && tempList!=mEpisodes)
        {
            mEpisodes.clear();
            mEpisodes.addAll(tempList);
        }
        return savePodcasts();
    }

    /**
     * Searches linearly by id and returns null when no episode matches.
     */
    public Episode getEpisode(String id)
    {
        Episode returnedEpisode = null;
        for(Episode tempEpisode:mEpisodes)
        {
            if(tempEpisode.getId().equals(id))
            {
                returnedEpisode = tempEpisode;
                break;
            }
        }
        return returnedEpisode;
    }

    /**
     * Writes the flag to the database first, then to the in-memory episode, so the next load sees
     * the same value.
     */
    public void setDownloaded(String id, boolean downloaded)
    {
        mEpisodeStatusDB.saveEpisodeDownloadStat(id, downloaded);
        getEpisode(id).setDownloaded(downloaded);
    }

    public boolean getDownloadStatus(String id)
    {
        return mEpisodeStatusDB.isDownloaded(id);
    }

    /**
     * Changes only the database row. The in-memory episode keeps its old flag, and an id with no
     * row still gets none.
     */
    public void updateDownloadStatus(String id, boolean downloaded)
    {
        mEpisodeStatusDB.updateEpisodeDownloadStat(id, downloaded);
    }

    public void setNumberOfCommentsOnEpisode(String episodeID, int numberOfComments)
    {
        getEpisode(episodeID).setNumberOfComments(numberOfComments);
    }

    public boolean isEpisodeDowloading(String id)
    {
        return mDownloadService.isDownloading(id);
    }

    /**
     * The flag is chosen by comparing the connection object by identity and is set once
     * bindService has been called. doUnbindService checks it, so each connection is unbound at
     * most once per bind.
     */
    void doBindService(Context ctx, Class<?> serviceClass, ServiceConnection con)
    {
        Intent i = new Intent(ctx, serviceClass);
        ctx.bindService(i, con, Context.BIND_AUTO_CREATE);
        if(con == mDownloadServiceConnection)
        {
            mDownloadServiceIsBound = true;
        }
        else if(con == mAudioServiceConnection)
        {
            mAudioServiceIsBound = true;
        }
        Log.i(TAG, "Bound to: " + serviceClass.getSimpleName() );
    }

    void doUnbindService(Context ctx, ServiceConnection con)
    {
        if(con == mDownloadServiceConnection && mDownloadServiceIsBound)
        {
            ctx.unbindService(con);
            mDownloadServiceIsBound = false;
        }
        else if(con == mAudioServiceConnection && mAudioServiceIsBound)
        {
            ctx.unbindService(con);
            mAudioServiceIsBound = false;
        }
    }

    //audio player service fecilities

    public int getAudioPlayerStatus()
    {
        return mAudioPlayerService.getMediaStatus();
    }

    public int getAudioPlayerCurrentDuration(String episodeID)
    {
        return mAudioPlayerService.getCurrentDuration(episodeID);
    }

    public String getAudioPlayerCurrentEpisodeID()
    {
        return mAudioPlayerService.getCurrentlyPlayingEpisodeID();
    }

    //download stat fetching utilities
    public int getTotalEpisodeCount()
    {
        // Triggers the same lazy load as loadAllEpisodes, so the count can be asked for before any
        // page has been built.
        if(mEpisodes==null)
        {
            try{
                mEpisodes = mSerializer.loadPodcasts();
                Log.i(TAG, "Loaded podcasts from JSON");
                for(Episode tempEpisode:mEpisodes)
                {
                    tempEpisode.setDownloaded(getDownloadStatus(tempEpisode.getId()));
                }
            }
            catch (Exception e)
            {
                mEpisodes = new ArrayList<Episode>();
                Log.i(TAG, "No data in json, returning empty array");
            }
        }
        return mEpisodes.size();
    }

    /**
     * Returns the cached list itself, and changes made to it are what savePodcasts writes.
     */
    public ArrayList<Episode> loadAllEpisodes()
    {
        if(mEpisodes==null)
        {
            try{
                mEpisodes = mSerializer.loadPodcasts();
                Log.i(TAG, "Loaded podcasts from JSON");
                for(Episode tempEpisode:mEpisodes)
                {
                    tempEpisode.setDownloaded(getDownloadStatus(tempEpisode.getId()));
                }
            }
            catch (Exception e)
            {
                mEpisodes = new ArrayList<Episode>();
                Log.i(TAG, "No data in json, returning empty array");
            }
        }
        return mEpisodes;
    }

    /**
     * Asks the download service about each episode, so mEpisodes must be loaded and the service
     * bound.
     */
    public ArrayList<Episode> getCurrentlyDownloading()
    {
        ArrayList<Episode> downloading = new ArrayList<Episode>();
        for(Episode e: mEpisodes)
        {
            if(isEpisodeDowloading(e.getId()))
            {
                downloading.add(e);
            }
        }
        Log.i(TAG, "Downloading total="+downloading.size());
        return downloading;
    }

    /**
     * Uses the in-memory flags, which were set from the database at load time and by
     * setDownloaded.
     */
    public ArrayList<Episode> getDownloadedEpisodes()
    {
        ArrayList<Episode> downloaded = new ArrayList<Episode>();
        for(Episode e: mEpisodes)
        {
            if(e.isDownloaded())
            {
                downloaded.add(e);
            }
        }
        Log.i(TAG, "Downloaded total="+downloaded.size());
        return downloaded;
    }

    /**
     * Appends a space and a percent sign to the service's value, so 42 becomes "42 %".
     */
    public String getEpisodeDownloadPercentage(String episodeID)
    {
        return mDownloadService.getPercentage(episodeID)+" %";
    }

    public int getEpisodeDownloadPercentageInt(String episodeID)
    {
        return mDownloadService.getPercentage(episodeID);
    }

    public String getEpisodeDownloadedSize(String episodeID)
    {
        return mDownloadService.getDownloadedSize(episodeID);
    }
}
