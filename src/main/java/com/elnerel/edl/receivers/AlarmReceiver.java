/*
 * Schedules and cancels the repeating alarm that starts UpdateService. It reacts to boot
 * completion and to three app actions: set, cancel and cancel-then-set. On boot the alarm is only
 * set when the auto-refresh preference, true by default, is on.
 */
package com.elnerel.edl.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elnerel.edl.R;
import com.elnerel.edl.services.UpdateService;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ALARM=", intent.getAction());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);

		Intent checkForUpdates = new Intent(context, UpdateService.class);
		// The same service intent and request code 0 are built on every broadcast, so cancel
		// matches the PendingIntent an earlier broadcast registered.
		PendingIntent pi = PendingIntent.getService(context, 0,
				checkForUpdates, 0);

		// A null action would throw here, since equals is called on it.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// if auto refresh is true
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(context.getString(R.string.prefKeyAutoRefresh), true))
				setAlarm(context, alarmManager, pi);

		} else if (intent.getAction().equals("com.edl.app.action.AUTO_REFRESH_SET_ALARM")) {
			Log.i("ALARM=", "Received intent to set Alarm!!");
			setAlarm(context, alarmManager, pi);
		} else if (intent.getAction().equals("com.edl.app.action.AUTO_REFRESH_CANCEL_ALARM")) {
			Log.i("ALARM=", "Received intent to Cancel Alarm!!");
			if (alarmManager != null) {
				alarmManager.cancel(pi);
			}

		} else if (intent.getAction().equals("com.edl.app.action.AUTO_REFRESH_UPDATE_ALARM")) {
			// Cancelling first lets a changed interval preference replace the old schedule.
			if (alarmManager != null) {
				alarmManager.cancel(pi);
			}
			setAlarm(context, alarmManager, pi);
		}
	}

	private void setAlarm(Context context, AlarmManager alarmManager,
			PendingIntent pi) {

		// The interval is stored as a string of milliseconds, defaulting to 28800000, which is
		// eight hours; a non-numeric value makes parseLong throw.
		long updateInterval = Long
				.parseLong(PreferenceManager.getDefaultSharedPreferences(context)
						.getString(context.getString(R.string.prefKeyFeedRefreshInterval), "28800000"));

		// The first run is one interval from now; later runs repeat at roughly that interval and
		// wake the device if it is asleep.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + updateInterval, updateInterval, pi);

	}
}
