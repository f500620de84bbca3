/*
 * Shows each Episode in the given list as a download row with its title, downloaded percentage,
 * downloaded size and a progress bar. All three figures are read from the shared EpisodeManager by
 * episode id when the row is bound, so they change on screen only when the list view rebinds the
 * row. Rows are recycled through a ViewHolder kept in the view tag. The cancel button sends a
 * cancel action for the episode to the download service, then drops the episode from the backing
 * list and redraws.
 */
package com.elnerel.edl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.models.Episode;

import java.util.ArrayList;

public class DownloadsListAdapter extends ArrayAdapter<Episode> {

    public static final String TAG = DownloadsListAdapter.class.getSimpleName();
    Context mContext;
    ArrayList<Episode> mEpisodes;
    /**
     * Obtained once in the constructor through the static accessor and queried three times in
     * every getView for the row's download figures.
     */
    private EpisodeManager mEpisodeManager;

    public DownloadsListAdapter(ArrayList<Episode> items, Context c){
        // The list_item id handed to the superclass is not used for rows; getView inflates
        // downloads_list_item itself.
        super(c,R.layout.list_item,items);
        this.mContext = c;
        this.mEpisodes = items;
        mEpisodeManager = EpisodeManager.getEpisodeManager(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Episode episode = mEpisodes.get(position);
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.downloads_list_item, parent, false);
            holder = new ViewHolder();
            holder.podcastTitleLabel = (TextView)convertView.findViewById(R.id.episodeTitleLabel);
            holder.episodePercentage = (TextView) convertView.findViewById(R.id.downloadPercentageLabel);
            holder.episodeSize = (TextView) convertView.findViewById(R.id.downloadSizeLabel);
            holder.downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.downloadListProgressBar);
            holder.downloadCancelButton = (ImageButton) convertView.findViewById(R.id.downloadListCancelButton);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Labels and the bar are filled only for a non-null episode; otherwise a recycled row
        // keeps whatever it showed before.
        if (episode != null) {
            holder.podcastTitleLabel.setText(episode.getTitle());
            holder.episodePercentage.setText(mEpisodeManager.getEpisodeDownloadPercentage(episode.getId()));
            holder.episodeSize.setText(mEpisodeManager.getEpisodeDownloadedSize(episode.getId()));
            // The integer form of the percentage drives the bar, while the label above shows the
            // string form from the same manager.
            holder.downloadProgressBar.setProgress(mEpisodeManager.getEpisodeDownloadPercentageInt(episode.getId()));
        }


        // Rebound on each call so a recycled row's button acts on this call's episode rather than
        // the one it showed before.
        holder.downloadCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.sendIntentToDownloadService(mContext, "com.edl.app.actionCancel", episode.getId());
                // The intent is sent first; removing the episode from mEpisodes, the list the
                // superclass also holds, and calling notifyDataSetChanged makes the list view drop
                // the row at once.
                mEpisodes.remove(episode);
                notifyDataSetChanged();

            }
        });




        return convertView;
    }


    private static  class  ViewHolder{
        TextView podcastTitleLabel;
        TextView episodePercentage;
        TextView episodeSize;
        ProgressBar downloadProgressBar;
        ImageButton downloadCancelButton;
    }
}
