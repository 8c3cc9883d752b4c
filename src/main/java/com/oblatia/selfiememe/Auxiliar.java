/*
 * Groups small static helpers: a random int in a closed range, a display name for the device, a
 * connectivity check and an image loader that subsamples while decoding and then scales to an
 * exact width. The connectivity check and the loader reach the system through
 * GlobalData.getContext(), so that context must be set before either is called.
 */
package com.oblatia.selfiememe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Static helpers used across the app.
 */
public class Auxiliar {

	/**
	 * One Random is shared by every randInt call, so repeated calls draw from one sequence instead
	 * of reseeding each time.
	 */
	private static final Random random = new Random();

	/**
	 * Returns a random int from min to max, both included.
	 */
	public static int randInt(int min, int max) {
		// nextInt's bound is exclusive, so adding 1 makes max reachable; randInt(3, 5) draws 0 to
		// 2 and adds 3. When max is below min the bound is not positive and nextInt throws.
		return random.nextInt((max - min) + 1) + min;
	}

	/**
	 * Returns the device's maker and model, for example "Samsung GT-I9300".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids naming the maker twice when the model string already begins with it.
		if (model.startsWith(manufacturer))
			return model;
		return manufacturer + " " + model;
	}

	/**
	 * Whether the device has a connected network.
	 */
	public static boolean isConnectionAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) GlobalData.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Decodes the image at uri with options, whose outWidth was read beforehand, and returns it
	 * scaled to exactly width pixels wide, keeping its aspect ratio. It subsamples while decoding
	 * as long as the decoded image stays at least width wide. Decoding leaves the decoded width in
	 * outWidth, so a second call with the same options subsamples less, never too much.
	 */
	public static Bitmap scaleImage(BitmapFactory.Options options, Uri uri, int width) throws IOException {
		// Clears the bounds-only flag used to read outWidth; without this the decode below would
		// return no pixels.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while half of the next step would still reach width. For
		// outWidth 2000 and width 352: 1000 gives 2, 500 gives 4, 250 stops, so the decode is
		// about 500 wide and never narrower than width.
		while (options.outWidth / (options.inSampleSize * 2) >= width)
			options.inSampleSize *= 2;

		InputStream is = GlobalData.getContext().getContentResolver().openInputStream(uri);
		Bitmap decoded;
		try {
			decoded = BitmapFactory.decodeStream(is, null, options);
		} finally {
			// Closes the stream even when decoding throws.
			is.close();
		}
		// decodeStream gives null for data it can't read as an image, which reaches callers as an
		// IOException.
		if (decoded == null)
			throw new IOException("Cannot decode " + uri);

		// Keeps the decoded aspect ratio: a 500 by 250 decode scaled to width 352 gives 250 * 352
		// / 500 = 176.
		int height = Math.round((float) decoded.getHeight() * width / decoded.getWidth());
		return Bitmap.createScaledBitmap(decoded, width, height, true);
	}
}
