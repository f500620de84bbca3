package com.elnerel.edl.util;

import android.util.Xml;

import com.elnerel.edl.models.Episode;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the show's RSS 2.0 feed and turns its items into Episodes, in feed order (newest
 * first). Any failure, of the connection or of the feed's form, is thrown to the caller.
 */
public class XMLFetcher {
	private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	public ArrayList<Episode> parse(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new Exception("Feed request failed: HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				// Namespaces are processed: readItems names each element with its namespace in
				// front, which RSS's own elements lack.
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				return readItems(parser);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private ArrayList<Episode> readItems(XmlPullParser parser) throws Exception {
		ArrayList<Episode> episodes = new ArrayList<Episode>();
		String title = null, description = null, author = null, link = null, duration = null,
				pubDate = null;
		boolean inItem = false;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getNamespace() + parser.getName();
				if (name.equals("item")) {
					inItem = true;
					title = description = author = link = duration = pubDate = null;
				} else if (inItem && name.equals("enclosure")) {
					link = parser.getAttributeValue(null, "url");
				} else if (inItem && name.equals("title")) {
					title = parser.nextText();
				} else if (inItem && name.equals("description")) {
					description = parser.nextText();
				} else if (inItem && name.equals("author")) {
					author = parser.nextText();
				} else if (inItem && name.equals(ITUNES + "duration")) {
					duration = parser.nextText();
				} else if (inItem && name.equals("pubDate")) {
					pubDate = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				inItem = false;
				episodes.add(new Episode(title, description, author, link, duration, pubDate, 0));
			}
		}
		return episodes;
	}
}
