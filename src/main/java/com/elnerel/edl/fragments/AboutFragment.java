/*
 * Builds the about screen: it sets the activity title, inflates about_fragment and fills the
 * header with the app name followed by the installed versionName, which it reads from the
 * PackageManager.
 */
package com.elnerel.edl.fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnerel.edl.R;

/**
 * The about screen: the app's name and version and a line on what it is.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle("About");
		View v = inflater.inflate(R.layout.about_fragment, container, false);
		String version = "";
		try {
			// If the lookup throws NameNotFoundException, version keeps its starting value and the
			// header shows the name alone, followed by a space.
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView title = (TextView) v.findViewById(R.id.aboutTitle);
		title.setText(getString(R.string.app_name) + " " + version);
		return v;
	}
}
