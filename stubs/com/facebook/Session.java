/*
 * Stand-in for the Facebook SDK's Session: Facebook's sign-in is a sign-in service that can't be
 * had here. Opening always succeeds at once and asked permissions are granted.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Ignores activity and allowLoginUI, and shows no login UI.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		activeSession = session;
		session.callback = callback;
		session.changeState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * Always false; the result intent is never handled.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void changeState(SessionState newState) {
		state = newState;
		if (callback != null)
			callback.call(this, newState, null);
	}
}
