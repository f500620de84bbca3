/*
 * Shows the replies to one comment, named by the noteID argument, and lets a signed-in user post a
 * new reply. CommentsManager does the loading and posting and answers through a Handler: message 1
 * means replies are loaded, 3 means a reply was posted, and 0 means an error. A head reply built
 * from the comment itself is passed with every load request. The list shown is the manager's reply
 * list, and one adapter is built over it and then only refreshed.
 */
package com.elnerel.edl.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.adapters.RepliesListAdapter;
import com.elnerel.edl.controller.CommentsManager;
import com.elnerel.edl.models.Comment;
import com.elnerel.edl.models.Reply;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler.Callback lets the manager's results be handled on the thread that created the Handler in
 * onCreate.
 */
public class RepliesFragment extends Fragment implements Handler.Callback {
	private Comment mInitialComment;
	private Reply mHeadReply;
	private String mCommentID;
	private int mCommentTrackTimeStamp;
	public static final String TAG = RepliesFragment.class.getSimpleName();
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Handler mHandler;
	private ArrayList<Reply> mRepliesList;
	private ListView mRepliesListView;
	private EditText newReplyET;
	private ImageButton mPostNewReplyButton;
	protected ProgressBar mProgressBar;
	protected CommentsManager mCommentsManager;
	private RepliesListAdapter mRepliesListAdapter;
	SharedPreferences mSharedPrefrence;
	/**
	 * Read only once in onCreate, so a sign-in elsewhere does not enable posting until the
	 * fragment is created again.
	 */
	private boolean userIsSignedIn;
	private Context mContext;
	private ProgressDialog mPostingReplyDialog;
	
	public static RepliesFragment newInstance(String mId){
		Bundle args = new Bundle();
		args.putString("noteID", mId);
		RepliesFragment fragment = new RepliesFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mHandler = new Handler(this);
		mCommentID = getArguments().getString("noteID");
		mSharedPrefrence = PreferenceManager.getDefaultSharedPreferences(mContext);
		userIsSignedIn = mSharedPrefrence.getBoolean("userIsSignedIn", false);
		mCommentsManager = CommentsManager.getCommentsManager(mContext);
		mInitialComment = mCommentsManager.getNote(mCommentID);
		getActivity().setTitle(mInitialComment.getNote());
		mCommentTrackTimeStamp = mInitialComment.getTrackTimeStamp();
		mRepliesList = mCommentsManager.getAllReplies();
		// Replies the manager already holds are cleared before this comment's replies are
		// requested.
		if (mRepliesList.size() > 0) {
			mCommentsManager.clearRepliesList();
		}
		// Built from the comment's id, text, user id and creation time, then handed to every load
		// in onResume.
		mHeadReply = new Reply(mInitialComment.getId(), mInitialComment.getNote(), mInitialComment.getUserID(), mInitialComment.getNoteCreatedAt());
		Log.i("ListSize", "" + mRepliesList.size());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.replies_fragment, container, false);
		// The up arrow is shown only when a parent activity is declared; the cast assumes an
		// ActionBarActivity host.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(NavUtils.getParentActivityIntent(getActivity()) != null){
				ActionBarActivity ac = (ActionBarActivity) getActivity();
				ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		mRepliesListView = (ListView) v.findViewById(R.id.commentsList);
		mProgressBar = (ProgressBar) v.findViewById(R.id.commentsListProgressBar);
		// Stays visible until message 1 or 0 arrives.
		mProgressBar.setVisibility(View.VISIBLE);
		mPostNewReplyButton = (ImageButton) v.findViewById(R.id.commentsAddButton);
		mPostNewReplyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissed by hidePostingCommentDialog when message 3 or 0 arrives.
				mPostingReplyDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait), 
						mContext.getResources().getString(R.string.postingComment));
				String commentToSave = newReplyET.getText().toString();
				// Clearing the field runs afterTextChanged with length 0, which disables the
				// button again until new text is typed.
				newReplyET.setText("");
				// The reply is sent with the parent comment's id and track time stamp, and the
				// outcome comes back as message 3 or 0.
				mCommentsManager.createNewReply(mCommentID, mCommentTrackTimeStamp, commentToSave, mHandler);
			}
		});
		newReplyET = (EditText) v.findViewById(R.id.commentsInputET);
		newReplyET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.i("CC", Boolean.toString(s.length() > 0));
				if ((s.length() > 0) && userIsSignedIn) {
					mPostNewReplyButton.setEnabled(true);
				}else{
					mPostNewReplyButton.setEnabled(false);
				}
				
			}
		});
		// Starts disabled; only the text watcher enables it, and only for non-empty text from a
		// signed-in user.
		mPostNewReplyButton.setEnabled(false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replies are reloaded on every resume, and the result comes back as message 1.
		mCommentsManager.getCommentReplies(mCommentID, mHandler, mHeadReply);
	}
	
	public void startTimer() {
		mTimer = new Timer();
		// Initialize the TimerTask's job
		initTimerTask();
		// First run after 10 sec, then every 5 sec
		mTimer.schedule(mTimerTask, 10000, 5000);
	}

	public void initTimerTask() {
		mTimerTask = new TimerTask() {
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
					}
				});
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Returns early when the fragment is detached or has no view yet, since Handler messages can
	 * arrive at any time. The adapter is built once over the list it is given; later calls only
	 * notify it.
	 */
	public void setupAdapter() {

		if (getActivity() == null || mRepliesListView == null)
			return;

		if (mRepliesListAdapter == null) {
			if (mRepliesList != null) {
				mRepliesListAdapter = new RepliesListAdapter(mRepliesList, mContext);
				mRepliesListView.setAdapter(mRepliesListAdapter);
			}else {
				mRepliesListView.setAdapter(null);
			}
		} else {
			mRepliesListAdapter.notifyDataSetChanged();
		}
	}
	
	protected void hidePostingCommentDialog(){
		if (mPostingReplyDialog != null && mPostingReplyDialog.isShowing()) {
			mPostingReplyDialog.dismiss();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		Log.i(TAG, msg.getClass().getSimpleName());
		if (msg.what == 1) {
			// replies loaded
			mProgressBar.setVisibility(View.GONE);
			mRepliesList = mCommentsManager.getAllReplies();
			setupAdapter();
		} else if(msg.what == 3){
			// reply posted
			hidePostingCommentDialog();
			setupAdapter();
		} else if (msg.what == 0) {
			// error
			hidePostingCommentDialog();
			// The error text comes from the message bundle under the key "QBoxOnError".
			Toast.makeText(mContext, msg.getData().getString("QBoxOnError"), Toast.LENGTH_LONG).show();
			mProgressBar.setVisibility(View.GONE);
		} else {
			handled = false;
		}
		return handled;
	}
}
