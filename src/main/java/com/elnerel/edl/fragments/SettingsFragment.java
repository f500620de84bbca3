/*
 * Shows the preference screen from R.xml.preferences and turns auto-refresh changes into
 * broadcasts. Turning the setting on sends a set-alarm action, turning it off sends a cancel
 * action, and changing the interval sends an update action. The listener is kept in a field
 * because SharedPreferences holds listeners only weakly, and it is removed in onDestroy.
 */
package com.elnerel.edl.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elnerel.edl.R;

public class SettingsFragment extends PreferenceFragment {
	private SharedPreferences.OnSharedPreferenceChangeListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(R.string.menuItemSettings);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.i("SIGNED", key);
				// Keys are compared against string resources; the flag defaults to true when
				// unset.
				if (key.equals(getString(R.string.prefKeyAutoRefresh))) {
					boolean autoRefresh = sharedPreferences.getBoolean(getString(R.string.prefKeyAutoRefresh), true);
					if (autoRefresh) {
						sendIntentToSetAlarm(sharedPreferences);
					}else{
						Intent cancelAlarm = new Intent("com.edl.app.action.AUTO_REFRESH_CANCEL_ALARM");
						getActivity().sendBroadcast(cancelAlarm);
					}
				}else if (key.equals(getString(R.string.prefKeyFeedRefreshInterval))) {
					Intent updateAlarm = new Intent("com.edl.app.action.AUTO_REFRESH_UPDATE_ALARM");
					getActivity().sendBroadcast(updateAlarm);
				}
			}
			
		};
		sharedPreferences.registerOnSharedPreferenceChangeListener(mListener);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mListener);
	}
	
	/**
	 * Re-reads the flag and broadcasts only when it is true; the listener calls this only after
	 * reading true, so it always sends.
	 */
	private void sendIntentToSetAlarm(SharedPreferences sp){
		boolean autoRefresh = sp.getBoolean(getString(R.string.prefKeyAutoRefresh), true);
		if (autoRefresh) {
			Intent intent = new Intent("com.edl.app.action.AUTO_REFRESH_SET_ALARM");
			getActivity().sendBroadcast(intent);
		}
	}
}
