package com.elnerel.edl.application;

import android.app.Application;
import android.content.Context;

import com.elnerel.edl.controller.CommentsManager;

/**
 * The app's Application. It keeps the application context for authApp, which CommentsManager
 * calls before every backend request.
 */
public class EDLApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	/**
	 * Creates the backend session; CommentsManager.createSession does nothing while one exists.
	 */
	public static void authApp() {
		CommentsManager.getCommentsManager(sContext).createSession();
	}
}
