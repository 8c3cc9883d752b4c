/*
 * Stand-in for the Facebook SDK's Request (see Session.java): no Facebook server here, so an upload
 * answers at once with a Response without error.
 */
package com.facebook;

import android.graphics.Bitmap;

public class Request {

	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	private Request(Callback callback) {
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		// Answers at once on the calling thread, where the SDK runs the upload asynchronously.
		callback.onCompleted(new Response());
	}
}
