package com.elnerel.edl.models;

/**
 * A row of the navigation drawer: its title and a drawable resource id for its icon.
 */
public class DrawerItem {

	private String mTitle;
	private int mIcon;

	public DrawerItem(String title, int icon) {
		mTitle = title;
		mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getIcon() {
		return mIcon;
	}
}
