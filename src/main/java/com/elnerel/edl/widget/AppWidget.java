package com.elnerel.edl.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.elnerel.edl.R;

/**
 * The home-screen widget. On update it shows widget_layout in its stopped form; while an episode
 * plays, AudioPlayerService fills in the episode and its buttons.
 */
public class AppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
