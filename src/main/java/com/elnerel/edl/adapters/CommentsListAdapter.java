/*
 * Turns each Comment in the given list into a comments_list_item row showing its note text,
 * timestamp, creation time, user name and reply count. getView recycles rows through a ViewHolder
 * stored as the view tag, so the findViewById lookups happen only when a row is first inflated.
 * Each row's play area starts AudioPlayerService with a play-and-seek action that carries the
 * comment's episode id and track timestamp, so tapping a comment moves playback to the point it
 * refers to.
 */
package com.elnerel.edl.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.models.Comment;
import com.elnerel.edl.services.AudioPlayerService;

import java.util.ArrayList;

public class CommentsListAdapter extends ArrayAdapter<Comment> {

    Context mContext;
    /**
     * Holds the list given to the constructor; getView reads each row's Comment from it by
     * position.
     */
    ArrayList<Comment> mNotes;

    public CommentsListAdapter (ArrayList<Comment> items, Context c){
        // Resource id 0 is given to the superclass because getView inflates its own layout and
        // never uses a default one.
        super(c,0, items);
        this.mContext = c;
        this.mNotes = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // child views are looked up once and kept in the holder tag.
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.comments_list_item, parent, false);
            holder = new ViewHolder();
            holder.noteTv = (TextView)convertView.findViewById(R.id.noteTextView);
            holder.timeTV = (TextView) convertView.findViewById(R.id.noteTimeStampOnButton);
            holder.createdAt = (TextView) convertView.findViewById(R.id.noteCreatedAtLabel);
            holder.userNameTV = (TextView) convertView.findViewById(R.id.userNameLabel);
            holder.noteReplyLabel = (TextView) convertView.findViewById(R.id.noteReplyCountLabel);
            holder.seekToCompoundButton = (LinearLayout) convertView.findViewById(R.id.compoundPlayButtonplayEpisdoeFromThisPoint);

            convertView.setTag(holder);
        }else{
            holder = (CommentsListAdapter.ViewHolder) convertView.getTag();
        }
        final Comment note = mNotes.get(position);
        holder.noteTv.setText(note.getNote());
        holder.timeTV.setText(note.getNoteTimeStampString());
        holder.createdAt.setText(note.getNoteCreatedAt());
        holder.userNameTV.setText(note.getUserName());
        holder.noteReplyLabel.setText(note.getNumberOfRepliesString());
        // The listener is set again on every call because a recycled row still holds a listener
        // that captured a different comment; the click reads the final note variable from this
        // call.
        holder.seekToCompoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** create intent and send to the audio player service */
                Intent intent = new Intent(mContext, AudioPlayerService.class);
                intent.setAction("com.edl.app.actionPlayAndSeek");
                intent.putExtra("com.edl.app.episodeId", note.getNoteEpisodeID());
                // The seek point sent to the service is the track timestamp, not the display
                // string shown in timeTV.
                intent.putExtra("com.edl.app.playAndSeekPoint", note.getTrackTimeStamp());
                mContext.startService(intent);
            }
        });

        return convertView;
    }


    private static  class  ViewHolder{
        TextView timeTV;
        TextView noteTv;
        TextView createdAt;
        TextView userNameTV;
        TextView noteReplyLabel;
        LinearLayout seekToCompoundButton;
    }
}
