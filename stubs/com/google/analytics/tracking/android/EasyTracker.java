/*
 * Stand-in for Google Analytics v3's EasyTracker, which is not served: one per app; hits and
 * activity starts and stops are only logged, nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

	private static final String LOG_TAG = "EasyTracker";
	private static EasyTracker instance;

	/**
	 * The context is ignored, so no settings are read from resources, unlike the library.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void send(Map<String, String> hit) {
		Log.i(LOG_TAG, "hit " + hit);
	}

	public void activityStart(Activity activity) {
		Log.i(LOG_TAG, "start " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(LOG_TAG, "stop " + activity.getClass().getName());
	}
}
