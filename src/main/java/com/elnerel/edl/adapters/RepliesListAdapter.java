/*
 * Binds each Reply in the given list to a replies_list_item row with its text, creation time and
 * the user's full name. getView inflates a row and caches the three labels in a ViewHolder tag
 * only when there is no recycled view, but rebinds all texts on every call.
 */
package com.elnerel.edl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnerel.edl.R;
import com.elnerel.edl.models.Reply;

import java.util.ArrayList;

public class RepliesListAdapter extends ArrayAdapter<Reply> {

    Context mContext;
    ArrayList<Reply> mComments;

    public RepliesListAdapter(ArrayList<Reply> items, Context c){
        // Resource id 0 is never used, since getView inflates replies_list_item itself.
        super(c,0, items);
        this.mContext = c;
        this.mComments = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(mContext);
        ViewHolder holder;
        if (convertView == null){
            convertView = li.inflate(R.layout.replies_list_item, parent, false);
            // initialize the UI view holder
            holder = new ViewHolder();
            holder.commentLabel = (TextView)convertView.findViewById(R.id.commentsTextView);
            holder.createdAtLabel = (TextView) convertView.findViewById(R.id.commentCreatedAt);
            holder.commentUserNameLabel = (TextView) convertView.findViewById(R.id.commentsUserTextView);
            convertView.setTag(holder);
        }else{
            holder = (RepliesListAdapter.ViewHolder) convertView.getTag();
        }
        // All three labels are set on every call, which overwrites the previous reply's text in a
        // recycled row; list entries have to be non-null because each label reads from comment.
        final Reply comment = mComments.get(position);
        // populate the UI from model for each column in the view holder
        holder.commentLabel.setText(comment.getCommentText());
        holder.createdAtLabel.setText(comment.getCommentCreatedAt());
        holder.commentUserNameLabel.setText(comment.getFullUserName());

        return convertView;
    }


    private static  class  ViewHolder{
        TextView commentLabel;
        TextView createdAtLabel;
        TextView commentUserNameLabel;

    }
}
