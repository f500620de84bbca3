/*
 * Shows a screen for writing one comment on an episode at a given track time, and posts it through
 * CommentsManager. newInstance stores the episode id and time in the arguments, onCreate reads
 * them back and sets the title to the formatted time, and onCreateView wires up the input field
 * and the send button. Posting shows a progress dialog and passes this fragment's Handler to the
 * manager, and the result comes back to handleMessage. Code 3 confirms the post and closes the
 * activity. Code 0 offers a retry built from the failed request's data, or closes the activity on
 * cancel.
 */
package com.elnerel.edl.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.CommentsManager;

public class AddNewCommentFragment extends Fragment implements Handler.Callback {

	private ImageButton saveNewNoteButton;
	private CommentsManager mCommentsManager;
	private EditText newNoteET;
	private Context mContext;
	private int mTimeStamp;
	private String episodeID;
	private Handler mHandler;
	private ProgressDialog postingNoteDialog;

	/**
	 * The keys written here must match the ones onCreate reads. A missing key would give null for
	 * the id and 0 for the time, because that is what Bundle returns for absent entries.
	 */
	public static AddNewCommentFragment newInstance(String mId, int timeStamp) {
		Bundle args = new Bundle();
		args.putString("com.edl.app.episodeId", mId);
		args.putInt("trackTimeStamp", timeStamp);
		AddNewCommentFragment fragment = new AddNewCommentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AddNewCommentFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler uses this fragment as its callback and is bound to the looper of the thread
		// running onCreate, so the manager's results are handled on the main thread.
		mHandler = new Handler(this);
		mContext = getActivity();
		episodeID = getArguments().getString("com.edl.app.episodeId");
		mTimeStamp = getArguments().getInt("trackTimeStamp");
		getActivity().setTitle(Helper.milliSecondsToTimer(mTimeStamp));
		mCommentsManager = CommentsManager.getCommentsManager(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_new_note_fragment, container,
				false);
		
		// The Up arrow is shown only when the activity declares a parent, and the cast assumes the
		// host is an ActionBarActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (NavUtils.getParentActivityIntent(getActivity()) != null) {
				ActionBarActivity ac = (ActionBarActivity) getActivity();
				ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			}
		}

		saveNewNoteButton = (ImageButton) v.findViewById(R.id.sendNote);
		saveNewNoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text gives a toast instead of a post. The watcher normally keeps the
				// button disabled in that case, so this is a second check.
				String noteTosave = newNoteET.getText().toString();
				if (noteTosave.length() > 0) {
					showPostingProgressDialog();
					mCommentsManager.postNewComment(episodeID, mTimeStamp,
							noteTosave, mHandler);
				} else {
					Toast.makeText(mContext, "Nothing To Post", Toast.LENGTH_SHORT).show();
				}
			}
		});

		newNoteET = (EditText) v.findViewById(R.id.newNoteInputET);
		newNoteET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Together with the setEnabled(false) after this listener, the button starts disabled
			// and is enabled only while the field holds at least one character.
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					saveNewNoteButton.setEnabled(true);
				} else {
					saveNewNoteButton.setEnabled(false);
				}
			}
		});
		saveNewNoteButton.setEnabled(false);
		return v;
	}

	private void showPostingProgressDialog() {
		postingNoteDialog = ProgressDialog.show(mContext,
				mContext.getResources().getString(R.string.please_wait),
				mContext.getResources().getString(R.string.postingComment));
	}

	/**
	 * The dialog is built from the values carried by the error message, so Retry repeats the same
	 * post through the same Handler and its result reaches handleMessage again. Cancel closes the
	 * whole activity, not just the dialog.
	 */
	private void showRetryToPostCommentDialog(Context ctx, String title,
			String msg, final String id, final int time, final String note) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showPostingProgressDialog();
				mCommentsManager.postNewComment(id, time, note, mHandler);
			}
		});
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		builder.setIcon(R.drawable.ic_action_error_dark);
		builder.create();
		builder.show();
	}

	/**
	 * Returning false lets the Handler also run its own handleMessage, which does nothing on a
	 * plain Handler. Codes other than 3 and 0 are ignored.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 3) {
			postingNoteDialog.dismiss();
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.postedComment),
					Toast.LENGTH_SHORT).show();
			// Clearing the text also disables the send button through the watcher before the
			// activity closes.
			newNoteET.setText("");
			getActivity().finish();
		} else if (msg.what == 0) {
			postingNoteDialog.dismiss();
			// The error bundle supplies the message text and the episode id, time and note of the
			// failed request. The retry uses these values rather than the fragment's own fields.
			showRetryToPostCommentDialog(
					mContext,
					mContext.getString(R.string.dialogTitleFailed),
					msg.getData().getString(
							"QBoxOnError"), msg
							.getData()
							.getString("QBoxEpisodeID"),
					msg.getData().getInt(
							"QBoxTimeStamp"),
					msg.getData().getString(
							"QBoxNoteToCreate"));
		}
		return false;
	}
}
