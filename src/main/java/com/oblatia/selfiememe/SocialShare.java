/*
 * Shares an image either as an ACTION_SEND intent limited to one app's package or as a Facebook
 * photo upload through the active session. The upload needs the publish permission. When it is
 * missing, the class raises MainActivity.pendingPublishReauthorization and requests the
 * permission, and the retry happens outside this class. The progress bar passed in is hidden when
 * the upload completes, whatever its outcome.
 */
package com.oblatia.selfiememe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Arrays;

/**
 * Sends a saved image to another app or uploads it to Facebook. A null uri, from a save that was
 * refused or failed and has already said why, sends nothing.
 */
public class SocialShare {

	/**
	 * Checked against the session's granted permissions and requested by name when absent.
	 */
	private static final String PUBLISH_PERMISSION = "publish_actions";

	private Activity mActivity;
	private ProgressBar mProgressBar;

	public SocialShare(Activity activity, ProgressBar progressBar) {
		mActivity = activity;
		mProgressBar = progressBar;
	}

	public void shareWhatsApp(Uri uri) {
		shareWithApp(uri, "com.whatsapp", "WhatsApp");
	}

	public void shareTwitter(Uri uri) {
		shareWithApp(uri, "com.twitter.android", "Twitter");
	}

	public void shareLine(Uri uri) {
		shareWithApp(uri, "jp.naver.line.android", "Line");
	}

	/**
	 * Shared by the three app buttons; only the package and the name shown in the toast differ.
	 */
	private void shareWithApp(Uri uri, String packageName, String appName) {
		if (uri == null)
			return;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Matches the JPEG files that saving writes.
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Limiting the intent to one package skips the chooser. When that app isn't installed,
		// startActivity throws ActivityNotFoundException, which is caught below.
		shareIntent.setPackage(packageName);
		try {
			mActivity.startActivity(shareIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(R.string.app_not_installed, appName), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the image through the active session and returns true. Without the publish permission
	 * it asks for it first and returns false; MainActivity.onSessionStateChange calls this again
	 * once the token is updated.
	 */
	public boolean uploadPhotoToFacebook(Uri uri) {
		Session session = Session.getActiveSession();

		if (!session.getPermissions().contains(PUBLISH_PERMISSION)) {
			// Raised before the request, so the session-state change that follows can tell that an
			// upload is waiting.
			MainActivity.pendingPublishReauthorization = true;
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, Arrays.asList(PUBLISH_PERMISSION)));
			return false;
		}

		// decodeFile reads the uri's path as a file, so the uri must point at a local file.
		Bitmap image = BitmapFactory.decodeFile(uri.getPath());
		Request.newUploadPhotoRequest(session, image, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// Hidden on success and on error alike, so the bar never stays up after the
				// request returns.
				mProgressBar.setVisibility(View.INVISIBLE);
				if (response.getError() == null)
					Toast.makeText(mActivity, R.string.facebook_shared, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mActivity, R.string.facebook_share_error, Toast.LENGTH_SHORT).show();
			}
		}).executeAsync();
		// True means the upload has started, not that it has finished.
		return true;
	}
}
