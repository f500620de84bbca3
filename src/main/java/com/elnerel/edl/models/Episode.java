/*
 * Holds one feed episode and round-trips it through JSON. The field-by-field constructor
 * normalises the raw author and duration strings and then builds the id from the normalised
 * duration. The JSON constructor reads these values back as stored, without converting them again.
 * The downloaded flag is never written to JSON, so an episode loaded from JSON starts as not
 * downloaded.
 */
package com.elnerel.edl.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Episode {

	private String title;
	private String author;
	private String description;
	private String link;
	private String duration;
	private String publishDate;
	// A unique ID to identify the episode
	// Concatenation of publish date and duration
	private String mId;
	private boolean downloaded;
	private int mNumberOfComments;

	// JSON Keys
	private static final String JSON_ID = "mId";
	private static final String JSON_TITLE = "title";
	private static final String JSON_AUTHOR = "author";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_LINK = "link";
	private static final String JSON_DURATION = "duration";
	private static final String JSON_PUB_DATE = "publishDate";
	private static final String JSON_NUM_OF_COMMENTS = "numOfComments";

	public Episode(String title, String descrip, String auth, String link,
			String duration, String pubDate, int downStat) {

		this.title = title;
		this.author = setAuthorFirstTime(auth);
		this.description = descrip;
		this.link = link;
		this.duration = setDurationFirstTime(duration);
		this.publishDate = pubDate;
		// This runs after the duration is converted, so the id uses the 0H:mm:ss form, as in
		// publishDate + "01:15:30".
		this.mId = setIDFirstTime(this.duration, this.publishDate);
		this.downloaded = false;
		this.mNumberOfComments = 0;

	}

	/**
	 * Every key must be present, or getString/getInt throws JSONException.
	 */
	public Episode(JSONObject json) throws JSONException {

		mId = json.getString(JSON_ID);
		title = json.getString(JSON_TITLE);
		author = json.getString(JSON_AUTHOR);
		description = json.getString(JSON_DESCRIPTION);
		link = json.getString(JSON_LINK);
		duration = json.getString(JSON_DURATION);
		publishDate = json.getString(JSON_PUB_DATE);
		mNumberOfComments = json.getInt(JSON_NUM_OF_COMMENTS);
	}

	public JSONObject toJSON() throws JSONException {

		JSONObject json = new JSONObject();
		json.put(JSON_ID, mId);
		json.put(JSON_TITLE, title);
		json.put(JSON_AUTHOR, author);
		json.put(JSON_DESCRIPTION, description);
		json.put(JSON_LINK, link);
		json.put(JSON_DURATION, duration);
		json.put(JSON_PUB_DATE, publishDate);
		json.put(JSON_NUM_OF_COMMENTS, mNumberOfComments);

		return json;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getShortDescription() {

		String shortD = getDescription();
		// Text over 60 characters is cut to its first 56 plus "...", giving 59 characters in all;
		// text of 60 or fewer is returned whole.
		if (shortD.length() > 60) {
			shortD = shortD.substring(0, 56) + "...";
		}

		return shortD;
	}

	/**
	 * Keeps only what starts at the first '(' and strips the parentheses, so "Name (Publisher)"
	 * becomes "Publisher". The input needs a '(' or substring(-1) throws.
	 */
	public String setAuthorFirstTime(String auth) {
		String publisher = auth.substring(auth.indexOf("("));
		return publisher.replace("(", "").replace(")", "");
	}

	public String getAuthor() {

		return author;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Convert a minutes:seconds duration to 0H:mm:ss format
	 * */
	public String setDurationFirstTime(String origDur) {

		// Trace for "75:30": dur is "7530", durationWithoutSec is "75" and seconds is ":30". That
		// gives hrs "1" and min "15", padded if needed, and the result "01:15:30".
		String dur = origDur.replace(":", "");
		String durationWithoutSec = dur.substring(0, dur.length() - 2);
		String seconds = origDur.substring(origDur.indexOf(":"));
		String hrs = Integer.toString(Integer.parseInt(durationWithoutSec) / 60);
		String min = Integer.toString(Integer.parseInt(durationWithoutSec) % 60);
		min = min.length() == 1 ? "0" + min : min;

		return "0" + hrs + ":" + min + seconds;
	}

	public String getDuration() {
		return duration;
	}

	public String setIDFirstTime(String duration, String published) {

		return published + duration;
	}


	public String getPublishDate() {

		// Returns only the first 17 characters; a shorter stored date makes substring throw, while
		// the full value is still what toJSON writes.
		return publishDate.substring(0, 17);
	}

	public String getId() {
		return mId;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}


	public int getNumberOfComments() {
		return mNumberOfComments;
	}

	public String getNumberOfCommentsString() {
		return Integer.toString(mNumberOfComments);
	}

	public void setNumberOfComments(int mNumberOfComments) {
		this.mNumberOfComments = mNumberOfComments;
	}



}
