/*
 * Wraps a QuickBlox custom object as a comment on an episode. The object's id, creation time and
 * user id are read directly, while the episode id, text and track time come from its fields map.
 * The user name and reply count are not in the object, so they stay null and 0 until their setters
 * are called.
 */
package com.elnerel.edl.models;

import com.elnerel.edl.constants.Helper;
import com.quickblox.customobjects.model.QBCustomObject;

public class Comment {

	private String mCommentID;
	private String mCommentEpisodeID;
	private String mCommentText;
	private int mCommentTrackTimeStamp;
	private int mCommentUserID;
	private String mCommentCreatedAt;
	private int mNumberOfReplies;
	private String mCommentUserName;

	public Comment(QBCustomObject customObject) {

		mCommentID = customObject.getCustomObjectId();
		mCommentEpisodeID = parseField("episodeID",
				customObject);
		mCommentText = parseField("note", customObject);
		mCommentTrackTimeStamp = parseIntField("trackTimeStamp",
				customObject);
		mCommentCreatedAt = customObject.getFCreatedAt();
		mCommentUserID = customObject.getUserId();

	}

	/**
	 * A missing field gives null rather than throwing, so every string field here may be null.
	 */
	private String parseField(String field, QBCustomObject customObject) {
		Object object = customObject.getFields().get(field);
		return object != null ? object.toString() : null;
	}

	/**
	 * A missing field gives 0, but a present value that is not an integer string makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int parseIntField(String field, QBCustomObject customObject) {
		Object object = customObject.getFields().get(field);
		return object != null ? Integer.parseInt(object.toString()) : 0;
	}

	public int getTrackTimeStamp() {
		return mCommentTrackTimeStamp;
	}

	public String getNote() {
		return mCommentText;
	}

	public String getId() {
		return mCommentID;
	}

	public String getNoteTimeStampString() {
		return Helper.milliSecondsToTimer(mCommentTrackTimeStamp);
	}

	public String getNoteCreatedAt() {
		return mCommentCreatedAt;
	}

	public int getUserID() {
		return mCommentUserID;
	}

	public String getNoteEpisodeID() {

		return mCommentEpisodeID;
	}

	public void setUserName(String mUserName) {

		this.mCommentUserName = mUserName;
	}

	public String getUserName() {
		return mCommentUserName;
	}

	public int getNumberOfReplies() {
		return mNumberOfReplies;
	}
	
	public String getNumberOfRepliesString() {
		// Picks the label from the count: 0 gives "No Reply", 1 gives "1 Reply" and 3 gives "3
		// Replies".
		return mNumberOfReplies == 0?"No Reply":
			mNumberOfReplies == 1? mNumberOfReplies + " Reply":
				mNumberOfReplies + " Replies";
	}

	public void setNumberOfReplies(int numberOfReplies) {
		this.mNumberOfReplies = numberOfReplies;
	}
}
