/*
 * Drives the share dialog under Robolectric, from a MainActivity that has loaded a 640x480 photo
 * and clicked upper-bar button 1. The @Before step leaves a ShareDialog under the fragment tag
 * "SHARE" and an empty queue of started intents. tap clicks one of the dialog's buttons and then
 * runs the main looper's pending work, so toasts and posted callbacks land before the asserts.
 * assertSentTo pops the next started intent and checks it. The Facebook button runs through the
 * stub Session and Request, which answer synchronously. The tests cover a share from each button,
 * a dialog restored into a recreated activity, and the failure toasts.
 */
package com.oblatia.selfiememe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the share dialog, as the app shows it after a save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	/**
	 * Kept as a field so a test can recreate the activity through the same controller.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShareDialog dialog;

	@Before
	public void saveAPicture() throws IOException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		EditorTest.loadPhoto(activity, 640, 480);
		EditorTest.clickUpperBarButton(activity, 1);
		// The dialog is null if the click did not show it under this tag, and then every tap
		// throws a NullPointerException.
		dialog = (ShareDialog) activity.getSupportFragmentManager().findFragmentByTag("SHARE");
		// Empties the queue of started intents, so later getNextStartedActivity calls see only
		// what a share tap started.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// drops the tutorial of the first launch
		}
	}

	private void tap(int buttonId) {
		dialog.getView().findViewById(buttonId).performClick();
		// Toasts and work posted by the click run only once the paused main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSentTo(String packageName) {
		// Takes the oldest unread started intent. If the tap started none, this is null, and the
		// next line throws instead of failing an assert.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		assertEquals(packageName, sent.getPackage());
		Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A missing file also reports length 0, so this checks that the saved picture exists and
		// has content.
		assertTrue(new File(image.getPath()).length() > 0);
	}

	@Test
	public void eachButtonSharesTheSavedPicture() {
		tap(R.id.buttonInviteWhatsApp);
		assertSentTo("com.whatsapp");
		tap(R.id.buttonInviteTwitter);
		assertSentTo("com.twitter.android");
		tap(R.id.buttonInviteLine);
		assertSentTo("jp.naver.line.android");

		tap(R.id.buttonInviteFacebook);
		// The stub session grants requested permissions at once, so the whole request and upload
		// path has already run here.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals(activity.getString(R.string.facebook_shared), ShadowToast.getTextOfLatestToast());
		// The progress bar is hidden again because the stub upload answered synchronously within
		// the tap.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		// A later state change of the open session uploads nothing more.
		ShadowToast.reset();
		// Calls the activity's session callback by hand, as the SDK would on a token refresh.
		activity.callback.call(Session.getActiveSession(), SessionState.OPENED_TOKEN_UPDATED, null);
		assertEquals(0, ShadowToast.shownToastCount());

		tap(R.id.closeButton);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHARE"));
	}

	@Test
	public void theDialogRestoredWithANewActivityActsOnIt() throws IOException {
		// After recreate, the fragment manager restores the dialog into the new activity, so the
		// dialog must be fetched again from the new manager.
		activity = controller.recreate().get();
		dialog = (ShareDialog) activity.getSupportFragmentManager().findFragmentByTag("SHARE");
		// The new activity has no photo yet, so there is nothing to share.
		tap(R.id.buttonInviteWhatsApp);
		assertEquals(activity.getString(R.string.image_saved_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		EditorTest.loadPhoto(activity, 640, 480);
		// Changing the zoom away from normal makes the next share refuse, as the toast below
		// shows.
		activity.findViewById(R.id.zoomButton).performClick();
		tap(R.id.buttonInviteLine);
		assertEquals(activity.getString(R.string.normal_zoom_needed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failuresAreSaidAndNothingIsSent() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, both the Twitter and Facebook buttons stop before starting
		// anything.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(R.id.buttonInviteTwitter);
		assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tap(R.id.buttonInviteFacebook);
		assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		// Neither connection failure left an intent in the queue.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// From here on, starting an intent that no installed activity resolves throws
		// ActivityNotFoundException. The app turns that into the toast below.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(R.id.buttonInviteWhatsApp);
		// This text is a literal, not a string resource.
		assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.zoomButton).performClick();
		tap(R.id.buttonInviteLine);
		assertEquals(activity.getString(R.string.normal_zoom_needed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
