/*
 * Renders the episode list: each row shows title, publish date, duration, comment count and,
 * unless its label is GONE, the description. The play area asks the audio player service to play
 * the episode, the notes area opens CommentsListActivity for the episode id, and the overflow
 * button opens a popup whose entries depend on whether the episode is downloaded, downloading, or
 * neither. Deleting goes through a confirmation dialog in deleteFileFromStorage; deleteFile then
 * removes the file from the public Podcasts directory and clears the download flag in
 * EpisodeManager and on the episode, after which the adapter drops the row.
 */
package com.elnerel.edl.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.CommentsListActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.fragments.MiniPlayerFragment;
import com.elnerel.edl.models.Episode;

import java.io.File;
import java.util.ArrayList;

public class EpisodeListAdapter extends ArrayAdapter<Episode> {

    public static final String TAG = EpisodeListAdapter.class.getSimpleName();
    Context mContext;
    /**
     * Backing list shared with the superclass; a successful delete removes the episode here before
     * notifyDataSetChanged redraws.
     */
    ArrayList<Episode> mEpisodes;

    public EpisodeListAdapter(ArrayList<Episode> items, Context c){
        // list_item is both the superclass default and the layout getView inflates below.
        super(c,R.layout.list_item,items);
        this.mContext = c;
        this.mEpisodes = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Captured as final by every listener set below, so each click acts on the episode bound
        // in this call.
        final Episode episode = mEpisodes.get(position);
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
            holder = new ViewHolder();
            holder.podcastTitleLabel = (TextView)convertView.findViewById(R.id.podcastTitleLabel);
            holder.podcastDescLabel = (TextView) convertView.findViewById(R.id.podcastDescLabel);
            holder.dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
            holder.durationLabel = (TextView) convertView.findViewById(R.id.durationOnButton);
            holder.customPlayButton = (LinearLayout) convertView.findViewById(R.id.compoundPlayButton);
            holder.customNotesButton = (LinearLayout) convertView.findViewById(R.id.compoundNotesButton);
            holder.popupButton = (ImageButton) convertView.findViewById(R.id.popupMenuButton);
            holder.numberOfCommentsLabel = (TextView) convertView.findViewById(R.id.notesCountLabel);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        if (episode != null) {
            holder.podcastTitleLabel.setText(episode.getTitle());
            holder.dateLabel.setText(episode.getPublishDate());
            holder.durationLabel.setText(episode.getDuration());
            holder.numberOfCommentsLabel.setText(episode.getNumberOfCommentsString());

            // The description is set only while its label is visible or invisible; a layout that
            // hides it with GONE skips the text, and a recycled row keeps that visibility.
            if (holder.podcastDescLabel.getVisibility() != View.GONE){
                holder.podcastDescLabel.setText(episode.getDescription());
            }
        }

        holder.customPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** create intent and send to service */
                Helper.sendIntentToEDLAudioPlayerService(mContext,"com.edl.app.actionPlay",episode.getId());
            }
        });

        holder.customNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** create intent and start notes activity */
                Intent notes = new Intent(mContext,CommentsListActivity.class);
                notes.putExtra("com.edl.app.episodeId", episode.getId());
                mContext.startActivity(notes);
            }
        });

        // A final copy of the holder lets the anonymous listener anchor the popup on this row's
        // button.
        final ViewHolder holder1 = holder;
        holder.popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PopupMenu is built on every click, so the shown entries reflect the
                // download state at the moment of the tap.
                PopupMenu popup = new PopupMenu(mContext, holder1.popupButton);
                popup.getMenuInflater().inflate(R.menu.list_item_popup_menu, popup.getMenu());

                /** disable download if downloaded */
                if (episode.isDownloaded()){
                    // Downloaded: download is hidden and delete is shown, while the cancel entry
                    // keeps the state the menu resource gives it.
                    hideAndDisablePopupMenu(popup,R.id.popupMenuItemDownload);
                    showAndEnablePopupMenu(popup,R.id.popupMenuItemDeleteEpisode);
                } else /** enable cancel download but disable delete and download menu if currently downloading*/
                    if (EpisodeManager.getEpisodeManager(mContext).isEpisodeDowloading(episode.getId())){
                        // Not downloaded but in progress per EpisodeManager: cancel is shown and
                        // both download and delete are hidden.
                        showAndEnablePopupMenu(popup,R.id.popupMenuItemCancelDownload);
                        hideAndDisablePopupMenu(popup,R.id.popupMenuItemDownload);
                        hideAndDisablePopupMenu(popup,R.id.popupMenuItemDeleteEpisode);
                    } else { /** otherwise offer download */
                        // Neither case: download is shown, and delete and cancel keep whatever
                        // visibility the menu resource gives them.
                        showAndEnablePopupMenu(popup,R.id.popupMenuItemDownload);
                    }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // result becomes true only for the three handled ids, telling PopupMenu
                        // the click was consumed; any other item returns false.
                        boolean result = false;
                        if (item.getItemId() == R.id.popupMenuItemDownload){
                            result = true;
                            /** start the download service */
                            Helper.sendIntentToDownloadService(mContext,"com.edl.app.actionDownload",episode.getId());
                        } else
                            if (item.getItemId() == R.id.popupMenuItemDeleteEpisode){
                                // Deleting is refused while MiniPlayerFragment's static current
                                // episode has the same id, compared with equals; otherwise the
                                // confirmation dialog is shown.
                                result = true;

                                /** check if episode being played */
                                if (MiniPlayerFragment.mCurrentEpisodePlaying != null && MiniPlayerFragment.mCurrentEpisodePlaying.getId().equals(episode.getId())){
                                        /** show dialog to the user that the file cant be deleted */
                                    Helper.showDialog(mContext,
                                            mContext.getResources().getString(R.string.dialogTitleUnableToDelete),
                                            mContext.getResources().getString(R.string.canNotDelete));
                                } else {
                                    deleteFileFromStorage(mContext,episode);
                                }
                            } else
                                if (item.getItemId() == R.id.popupMenuItemCancelDownload){
                                    result = true;
                                    //send to cancel download
                                    Helper.sendIntentToDownloadService(mContext,"com.edl.app.actionCancel",episode.getId());
                                }

                        return result;
                    }
                });
                popup.show();

            }

            // Both helpers look the item up by id in the menu inflated from list_item_popup_menu,
            // so callers pass only ids from that resource.
            private void hideAndDisablePopupMenu(PopupMenu popupMenu, int menuID){
                MenuItem popup = popupMenu.getMenu().findItem(menuID);
                popup.setEnabled(false);
                popup.setVisible(false);
            }
            private void showAndEnablePopupMenu(PopupMenu popupMenu, int menuID){
                MenuItem popup = popupMenu.getMenu().findItem(menuID);
                popup.setEnabled(true);
                popup.setVisible(true);
            }
        });

        return convertView;
    }

    /**
     * disable and enable change a view's enabled flag only when it differs from the wanted state.
     */
    public void disable(View v){
        // Disable the provided view
        if(v.isEnabled()){
            v.setEnabled(false);
        }
    }

    public void enable(View v){
        // Enable the provided view
        if(!v.isEnabled()){
            v.setEnabled(true);
        }
    }

    /**
     * Builds and shows the confirmation dialog; only the button labelled with R.string.delete, set
     * as the negative button, calls deleteFile, and the other button just dismisses the dialog.
     */
    public void deleteFileFromStorage(final Context ctx, final Episode episode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(mContext.getResources().getString(R.string.titleDelete));
        builder.setMessage(mContext.getResources().getString(R.string.msgDelete));

        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is removed only when deleteFile reports success, so a missing or
                // undeletable file leaves the list unchanged.
                if (deleteFile(episode,true)){
                    /** remove the deleted episode from list and notify adapter data change */
                    mEpisodes.remove(episode);
                    notifyDataSetChanged();
                }
            }
        });

        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setIcon(R.drawable.ic_action_warning);

        builder.create();
        builder.show();
    }

    /**
     * Returns true only when isChecked is true, the file exists and File.delete succeeds; the
     * download status is cleared in EpisodeManager and on the episode, and the toast shown, only
     * in that case.
     */
    private boolean deleteFile(Episode episode, boolean isChecked) {
        boolean result = false;
        if (isChecked) {
            /** episode files are kept in a specific folder */
            File sdCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
            // The episode file is looked for only in the EverydayLinux folder under the public
            // Podcasts directory.
            File edlDir = new File(sdCardRoot.getAbsolutePath() + "/EverydayLinux");

            String path = episode.getLink();
            // The file name is the last segment of the episode link: a link ending in /ep12.mp3
            // gives ep12.mp3, and a link with no slash is used whole because lastIndexOf returns
            // -1 and substring then starts at 0.
            String fileNameWithExt = path.substring(path.lastIndexOf('/') + 1);

            File eFile = new File(edlDir, fileNameWithExt);
            if (eFile.exists()) {
                boolean deleted = eFile.delete();
                if (deleted) {
                    EpisodeManager.getEpisodeManager(mContext).updateDownloadStatus(episode.getId(), false);
                    /** update the download status */
                    episode.setDownloaded(false);
                    final String msg = "Deleted: " + fileNameWithExt;
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
     */
    private static  class  ViewHolder{
        TextView podcastTitleLabel;
        TextView podcastDescLabel;
        TextView dateLabel;
        TextView durationLabel;
        TextView numberOfCommentsLabel;
        LinearLayout customPlayButton;
        LinearLayout customNotesButton;
        ImageButton popupButton;
    }
}
