/*
 * Stand-in for the Parse SDK's PushService (see Parse.java). No push server exists here, so no push
 * arrives: it records the installation's channels.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class PushService {

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}

	@SuppressWarnings("unchecked")
	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		ArrayList<String> channels = (ArrayList<String>) installation.fields.get("channels");
		if (channels == null)
			channels = new ArrayList<String>();
		if (!channels.contains(channel))
			channels.add(channel);
		installation.put("channels", channels);
		installation.saveInBackground();
	}
}
