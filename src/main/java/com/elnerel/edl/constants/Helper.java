package com.elnerel.edl.constants;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.elnerel.edl.R;
import com.elnerel.edl.services.AudioPlayerService;
import com.elnerel.edl.services.DownloadService;

import java.net.URL;
import java.util.Locale;

/**
 * Static helpers shared by the screens and services: time formatting, network state, view
 * states, dialogs, and the intents and local broadcasts that the parts exchange.
 */
public class Helper {

	/**
	 * Formats milliseconds as mm:ss, with the hours in front when there are any: 75000 gives
	 * "01:15" and 3930000 gives "1:05:30".
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		String time = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
		return hours > 0 ? hours + ":" + time : time;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void setVisible(View v) {
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE, so the hidden view also leaves the layout.
	 */
	public static void setInvisible(View v) {
		v.setVisibility(View.GONE);
	}

	public static void enable(View v) {
		if (!v.isEnabled()) {
			v.setEnabled(true);
		}
	}

	public static void disable(View v) {
		if (v.isEnabled()) {
			v.setEnabled(false);
		}
	}

	public static void showDialog(Context ctx, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dismissButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static void sendIntentToEDLAudioPlayerService(Context ctx, String action, String episodeID) {
		ctx.startService(buildServiceIntent(ctx, AudioPlayerService.class, action, episodeID));
	}

	public static void sendIntentToDownloadService(Context ctx, String action, String episodeID) {
		ctx.startService(buildServiceIntent(ctx, DownloadService.class, action, episodeID));
	}

	private static Intent buildServiceIntent(Context ctx, Class<?> service, String action, String episodeID) {
		Intent intent = new Intent(ctx, service);
		intent.setAction(action);
		intent.putExtra("com.edl.app.episodeId", episodeID);
		return intent;
	}

	/**
	 * Broadcasts a status change inside the app. The source (101 downloads, 102 player) tells
	 * who sent it; receivers tell them apart by the action.
	 */
	public static void sendSignal(Context ctx, String action, String episodeID, int source,
			int status, String title, String msg) {
		Intent intent = new Intent(action);
		intent.putExtra("com.edl.app.episodeId", episodeID);
		intent.putExtra("com.edl.app.downloadStatus", status);
		intent.putExtra("com.edl.app.infoTitleKey", title);
		intent.putExtra("com.edl.app.infoMsgKey", msg);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * The last segment of the URL's path: ".../media/ep12.mp3" gives "ep12.mp3".
	 */
	public static String getFileNameFromURL(URL url) {
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The widget's layout, with play and stop sending their actions for this episode to the
	 * player service.
	 */
	public static RemoteViews buildRemoteViews(Context ctx, String episodeID) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);
		views.setOnClickPendingIntent(R.id.widgetPlayButton, PendingIntent.getService(ctx, 0,
				buildServiceIntent(ctx, AudioPlayerService.class, "com.edl.app.actionPlay", episodeID),
				PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.widgetStopButton, PendingIntent.getService(ctx, 0,
				buildServiceIntent(ctx, AudioPlayerService.class, "com.edl.app.actionStopPlayback", episodeID),
				PendingIntent.FLAG_UPDATE_CURRENT));
		return views;
	}
}
