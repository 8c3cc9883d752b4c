/*
 * Starts the launcher activity, draws its whole window decor view into an ARGB_8888 bitmap of the
 * view's laid-out size, and writes it as a PNG file.
 */
package com.oblatia.selfiememe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start. Robolectric is the host: it creates GlobalData from the manifest, this starts
 * the launcher activity as a user's tap would, and writes a picture of the screen to
 * target/start-screen.png. Run by `mvn -B test -Dtest=StartApp`; its name keeps `mvn -B test` off it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the layout and work posted during setup, so the decor view has its final size
		// before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// A zero width or height would make createBitmap throw IllegalArgumentException, so the
		// view must be laid out first.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory. If target does not exist, the stream
		// throws FileNotFoundException.
		File file = new File("target", "start-screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start screen written to " + file.getAbsolutePath());
	}
}
