/*
 * Models a reply to a comment. It is built either from a QuickBlox custom object, taking the text
 * from its "commentText" field, or from explicit values. The user's full name is not part of
 * either source and stays null until setFullUserName is called.
 */
package com.elnerel.edl.models;

import com.quickblox.customobjects.model.QBCustomObject;

public class Reply {

	private String mCommentID;
	private String mCommentText;
	private int mCommentUserID;
	private String mCommentCreatedAt;
	private String mFullUserName;

	

	public Reply(QBCustomObject customObject) {

		mCommentID = customObject.getCustomObjectId();
		mCommentText = parseField("commentText", customObject);
		mCommentUserID = customObject.getUserId();
		mCommentCreatedAt = customObject.getFCreatedAt();

	}

	public Reply(String id, String txt, int usrID, String created) {

		mCommentID = id;
		mCommentText = txt;
		mCommentUserID = usrID;
		mCommentCreatedAt = created;

	}

	private String parseField(String field, QBCustomObject customObject) {
		// A missing field gives null rather than throwing.
		Object object = customObject.getFields().get(field);
		return object != null ? object.toString() : null;
	}

	public String getCommentID() {
		return mCommentID;
	}

	public String getCommentText() {
		return mCommentText;
	}

	public int getCommentUserID() {
		return mCommentUserID;
	}

	public String getCommentCreatedAt() {
		return mCommentCreatedAt;
	}

	public String getFullUserName() {
		return mFullUserName;
	}

	public void setFullUserName(String mFullUserName) {
		this.mFullUserName = mFullUserName;
	}

}
