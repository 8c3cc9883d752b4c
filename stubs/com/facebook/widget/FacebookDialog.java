/*
 * Stand-in for the Facebook SDK's FacebookDialog (see ../Session.java): only the result callback
 * types that MainActivity hands to UiLifecycleHelper.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}
}
