/*
 * Drives the editor end to end through MainActivity's views: the picker and the camera, stickers
 * placed on faces, the meme strip, the sticker handles, zoom, scrolling, saving and back. The
 * helpers write real JPEG files, answer the activities started for a result and idle the main
 * looper so that posted work has run before any assertion. Editor state is read from
 * MainActivity's static fields and CustomizedMemeView's static flags. A photo is scaled to the
 * screen width and framed by PADDING on each side.
 */
package com.oblatia.selfiememe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor, driven through MainActivity as the app wires it. The screen is 320 px wide at mdpi.
 * Robolectric's legacy graphics can't draw an RGB_565 bitmap, so the photos are handled natively.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	/**
	 * Pixels added on every side of the shown photo.
	 */
	static final int PADDING = 16;
	/**
	 * Sticker width in pixels when no face sets it.
	 */
	static final int MEME_VIEW_SIZE = 120;

	/**
	 * Kept so that a test can recreate the activity, as the system may while the camera is open.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startApp() {
		// setup drives the new activity through create, start and resume, so its views exist.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	static void writePhoto(File file, int width, int height) throws IOException {
		// The folder may not exist yet in the test's storage.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// A blank bitmap compressed to a real JPEG, so the app decodes an actual file.
			Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps "load a photo" and answers the picker with a photo of the given size. */
	static void loadPhoto(MainActivity activity, int width, int height) throws IOException {
		File photo = new File(activity.getCacheDir(), "picked.jpg");
		writePhoto(photo, width, height);
		// Index 1 of the start layout opens the picker; index 0 opens the camera.
		clickStartButton(activity, 1);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The picker's answer is a file uri in the result data.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickStartButton(MainActivity activity, int index) {
		((ViewGroup) activity.findViewById(R.id.startLayout)).getChildAt(index).performClick();
	}

	static void clickUpperBarButton(MainActivity activity, int index) {
		((ViewGroup) activity.findViewById(R.id.upperBar)).getChildAt(index).performClick();
		// Index 0 adds a sticker and index 1 saves, as the tests below use them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float x, float y) {
		// One pointer at view-local coordinates, dispatched the way a finger would reach the view,
		// so the view's own listeners run.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private Bitmap shownPhoto() {
		// Reads the bitmap actually shown, padding included.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.baseImageView)).getDrawable()).getBitmap();
	}

	private static RelativeLayout.LayoutParams params(View view) {
		return (RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void loadedPhotoShowsInsideItsPaddingWithOneSelectedStickerWhenNoFace() throws IOException {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.upperBarDisabledLinearLayout).getVisibility());

		loadPhoto(activity, 640, 480);

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.startLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.upperBarDisabledLinearLayout).getVisibility());
		// A 640 by 480 photo at 320 wide is 240 high; padding makes it 352 by 272.
		assertEquals(320 + 2 * PADDING, shownPhoto().getWidth());
		assertEquals(240 + 2 * PADDING, shownPhoto().getHeight());
		// No face is found, so exactly one sticker is placed. It is selected, carries the selected
		// meme id and has the default size.
		assertEquals(1, MainActivity.customizedMemesArray.size());
		CustomizedMemeView sticker = MainActivity.customizedMemesArray.get(0);
		assertSame(sticker, MainActivity.selectedMemeView);
		assertEquals(sticker.memeId, MainActivity.selectedMemeId);
		assertEquals(MEME_VIEW_SIZE, params(sticker).width);
	}

	/** The device's media provider, which Robolectric lacks: it scans the file the camera is to write. */
	@Implements(MediaStore.class)
	public static class MediaScanShadow {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// A file uri in place of the provider's content uri, so the camera output path can be
			// compared with a file path.
			return Uri.fromFile(file);
		}
	}

	@Test
	@Config(shadows = MediaScanShadow.class)
	public void takenPhotoIsReadFromTheFileTheCameraWrote() throws IOException {
		clickStartButton(activity, 0);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie Meme/selfie_meme_temp.jpg");
		// The camera is told to write to a fixed file in the app's Pictures folder.
		assertEquals(expected.getPath(), output.getPath());

		// Does the camera's work: 160 by 320 scaled to 320 wide becomes 640 high.
		writePhoto(expected, 160, 320);
		// The system may destroy the editor while the camera is in front.
		activity = controller.recreate().get();
		// The result arrives at the new instance with no data, so the photo has to be found
		// through the file alone.
		activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(640 + 2 * PADDING, shownPhoto().getHeight());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.startLayout).getVisibility());
		assertEquals(1, MainActivity.customizedMemesArray.size());
	}

	@Test
	@Config(shadows = FakeFaceDetectorShadow.class)
	public void eachFaceGetsAStickerSizedByItsEyes() throws IOException {
		// Two faces on one row, at x 100 and 200 and y 100, each with eyes 40 px apart.
		FakeFaceDetectorShadow.facesToReport = 2;
		loadPhoto(activity, 640, 480);

		assertEquals(2, MainActivity.customizedMemesArray.size());
		for (int i = 0; i < 2; i++) {
			RelativeLayout.LayoutParams sticker = params(MainActivity.customizedMemesArray.get(i));
			// Each sticker is three eye distances wide (120) and centred on its face, so half of
			// 120 comes off each midpoint: left 40 and 140, top 40.
			assertEquals(40 * 3, sticker.width);
			assertEquals(100 + 100 * i - 60, sticker.leftMargin);
			assertEquals(100 - 60, sticker.topMargin);
		}
		// The last sticker placed ends up selected.
		assertSame(MainActivity.customizedMemesArray.get(1), MainActivity.selectedMemeView);
	}

	@Test
	public void stripPicksTheStickerThatNewStickersUse() throws IOException {
		loadPhoto(activity, 640, 480);
		CustomizedMemeView first = MainActivity.selectedMemeView;

		// Strip index 4 gives meme id 5, so ids count from 1. The click changes the selected
		// sticker's image and the id that new stickers use.
		MainActivity.memesImageViewArray[4].performClick();
		assertEquals(5, first.memeId);
		assertEquals(5, MainActivity.selectedMemeId);

		clickUpperBarButton(activity, 0);
		assertEquals(2, MainActivity.customizedMemesArray.size());
		CustomizedMemeView added = MainActivity.customizedMemesArray.get(1);
		assertSame(added, MainActivity.selectedMemeView);
		assertEquals(5, added.memeId);
		// The new sticker takes the default size, not the size of the one selected before.
		assertEquals(MEME_VIEW_SIZE, params(added).width);
	}

	@Test
	public void handlesMoveResizeRotateAndRemoveAndTapsSelect() throws IOException {
		loadPhoto(activity, 640, 480);
		CustomizedMemeView sticker = MainActivity.selectedMemeView;
		// Margins are saved so the moves can be checked as offsets.
		int left = params(sticker).leftMargin, top = params(sticker).topMargin;

		View move = sticker.findViewById(R.id.moveImageButton);
		touch(move, MotionEvent.ACTION_DOWN, 100, 100);
		// A down on a handle raises touchingMeme, which makes TwoDScrollView step aside.
		assertTrue(CustomizedMemeView.touchingMeme);
		touch(move, MotionEvent.ACTION_MOVE, 130, 150);
		touch(move, MotionEvent.ACTION_UP, 130, 150);
		// The move handle shifts the margins by the drag: 130 - 100 = 30 and 150 - 100 = 50.
		assertEquals(left + 30, params(sticker).leftMargin);
		assertEquals(top + 50, params(sticker).topMargin);

		View resize = sticker.findViewById(R.id.resizeImageButton);
		touch(resize, MotionEvent.ACTION_DOWN, 100, 100);
		touch(resize, MotionEvent.ACTION_MOVE, 120, 90);
		touch(resize, MotionEvent.ACTION_UP, 120, 90);
		// The resize handle adds the drag to the size: +20 wide and -10 high.
		assertEquals(MEME_VIEW_SIZE + 20, params(sticker).width);
		assertEquals(MEME_VIEW_SIZE - 10, params(sticker).height);

		View rotate = sticker.findViewById(R.id.rotateImageButton);
		Bitmap before = ((BitmapDrawable) sticker.contentImageView.getDrawable()).getBitmap();
		touch(rotate, MotionEvent.ACTION_DOWN, 200, 100);
		touch(rotate, MotionEvent.ACTION_MOVE, 230, 100);
		touch(rotate, MotionEvent.ACTION_UP, 230, 100);
		Bitmap rotated = ((BitmapDrawable) sticker.contentImageView.getDrawable()).getBitmap();
		// Rotating replaces the shown bitmap with a rotated copy, whose bounding box is wider than
		// the sticker.
		assertNotSame(before, rotated);
		assertTrue(rotated.getWidth() > params(sticker).width);
		// A tap on the rotate handle without a drag keeps the angle.
		touch(rotate, MotionEvent.ACTION_DOWN, 230, 100);
		touch(rotate, MotionEvent.ACTION_UP, 230, 100);
		MainActivity.memesImageViewArray[1].performClick();
		Bitmap swapped = ((BitmapDrawable) sticker.contentImageView.getDrawable()).getBitmap();
		// A new image drawn at the kept angle has the same bounding width as before.
		assertEquals(rotated.getWidth(), swapped.getWidth());

		touch(sticker.contentImageView, MotionEvent.ACTION_DOWN, 50, 50);
		touch(sticker.contentImageView, MotionEvent.ACTION_UP, 50, 50);
		// A tap on a selected sticker deselects it and hides its handles; a second tap selects it
		// again.
		assertNull(MainActivity.selectedMemeView);
		assertEquals(View.INVISIBLE, move.getVisibility());
		touch(sticker.contentImageView, MotionEvent.ACTION_DOWN, 50, 50);
		touch(sticker.contentImageView, MotionEvent.ACTION_UP, 50, 50);
		assertSame(sticker, MainActivity.selectedMemeView);

		activity.findViewById(R.id.baseImageView).performClick();
		// A tap on the photo clears the selection.
		assertNull(MainActivity.selectedMemeView);
		assertEquals(View.INVISIBLE, move.getVisibility());

		View close = sticker.findViewById(R.id.closeImageButton);
		touch(close, MotionEvent.ACTION_DOWN, 10, 10);
		touch(close, MotionEvent.ACTION_UP, 10, 10);
		// The close handle removes the sticker from the list, empties its views and lowers
		// touchingMeme.
		assertTrue(MainActivity.customizedMemesArray.isEmpty());
		assertEquals(0, sticker.getChildCount());
		assertFalse(CustomizedMemeView.touchingMeme);
	}

	/** 321 px: the photo with its padding is 353 px wide, one less to keep it even for FaceDetector. */
	@Test
	@Config(qualifiers = "w321dp")
	public void zoomShowsTheLargerPhotoAndScalesStickers() throws IOException {
		loadPhoto(activity, 2000, 1000);
		// The height is 1000 * 321 / 2000 = 160.5, rounded to 161; the width is the odd 353 less
		// one.
		assertEquals(352, shownPhoto().getWidth());
		assertEquals(161 + 2 * PADDING, shownPhoto().getHeight());
		CustomizedMemeView sticker = MainActivity.selectedMemeView;
		int left = params(sticker).leftMargin;

		View zoom = activity.findViewById(R.id.zoomButton);
		zoom.performClick();
		// 321 * 1.6 = 513 wide (257 high), plus 16 * 2 * 1.6 of padding, truncated.
		assertEquals(564, shownPhoto().getWidth());
		assertEquals(308, shownPhoto().getHeight());
		// Zoom scales sticker sizes and margins: the width is truncated, leftMargin is rounded and
		// the content's 15 px top margin is scaled as well.
		assertEquals((int) (MEME_VIEW_SIZE * MainActivity.SCALE_FACTOR), params(sticker).width);
		assertEquals(Math.round(left * MainActivity.SCALE_FACTOR), params(sticker).leftMargin);
		assertEquals((int) (15 * MainActivity.SCALE_FACTOR), params(sticker.contentImageView).topMargin);

		// A second click returns the photo and the stickers to their normal sizes.
		zoom.performClick();
		assertEquals(352, shownPhoto().getWidth());
		assertEquals(MEME_VIEW_SIZE, params(sticker).width);
	}

	@Test
	public void draggingScrollsTheZoomedPhotoButLeavesAHeldStickerItsDrag() throws IOException {
		loadPhoto(activity, 640, 480);
		// Zooming makes the photo larger than the view, so it can scroll; idling lets layout
		// finish.
		activity.findViewById(R.id.zoomButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TwoDScrollView scrollView = (TwoDScrollView) activity.findViewById(R.id.twoDScrollView);
		CustomizedMemeView sticker = MainActivity.selectedMemeView;
		int left = params(sticker).leftMargin;

		View move = sticker.findViewById(R.id.moveImageButton);
		Rect handle = new Rect();
		move.getDrawingRect(handle);
		// Converts the handle's rect into the scroll view's coordinates, so touches sent to the
		// scroll view land on the handle.
		scrollView.offsetDescendantRectToMyCoords(move, handle);
		touch(scrollView, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
		touch(scrollView, MotionEvent.ACTION_MOVE, handle.centerX() + 40, handle.centerY());
		touch(scrollView, MotionEvent.ACTION_UP, handle.centerX() + 40, handle.centerY());
		assertEquals(left + 40, params(sticker).leftMargin);
		// The handle's down raised touchingMeme, so the sticker took the whole drag and the photo
		// did not scroll.
		assertEquals(0, scrollView.getScrollX());

		// A point the sticker doesn't take, as its unchanged leftMargin shows afterwards.
		touch(scrollView, MotionEvent.ACTION_DOWN, 300, 280);
		touch(scrollView, MotionEvent.ACTION_MOVE, 260, 240);
		touch(scrollView, MotionEvent.ACTION_MOVE, 200, 200);
		// Once the drag is past the touch slop, the photo follows the finger from where it went down.
		assertEquals(300 - 200, scrollView.getScrollX());
		assertEquals(280 - 200, scrollView.getScrollY());
		assertEquals(left + 40, params(sticker).leftMargin);
	}

	@Test
	public void saveWritesTheJpegWithoutPaddingThenOffersSharing() throws IOException {
		loadPhoto(activity, 640, 480);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie Meme");

		clickUpperBarButton(activity, 1);

		// Saved names are selfie_meme_, a date with two, two and four digits, an underscore,
		// anything, then .jpg.
		File[] saved = folder.listFiles((dir, name) -> name.matches("selfie_meme_\\d\\d-\\d\\d-\\d{4}_.*\\.jpg"));
		assertEquals(1, saved.length);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Reads only the size, without decoding pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), bounds);
		// The saved image is the 320 by 240 photo without its padding.
		assertEquals(320, bounds.outWidth);
		assertEquals(240, bounds.outHeight);
		assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SHARE"));
		// Saving clears editsDone, so back no longer asks before leaving.
		assertFalse(CustomizedMemeView.editsDone);
	}

	@Test
	public void saveIsRefusedWhileZoomed() throws IOException {
		loadPhoto(activity, 640, 480);
		activity.findViewById(R.id.zoomButton).performClick();

		clickUpperBarButton(activity, 1);

		// While zoomed, save only shows a toast, and no share dialog opens.
		assertEquals(activity.getString(R.string.normal_zoom_needed), ShadowToast.getTextOfLatestToast());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHARE"));
	}

	@Test
	public void backAsksBeforeDroppingUnsavedEdits() throws IOException {
		View startLayout = activity.findViewById(R.id.startLayout);
		loadPhoto(activity, 640, 480);

		// Unsaved edits make back ask first. Negative keeps the editor, positive returns to the
		// start screen, and back from the start screen finishes.
		activity.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, startLayout.getVisibility());

		activity.onBackPressed();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, startLayout.getVisibility());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWithoutEditsGoesStraightToTheStartScreen() throws IOException {
		loadPhoto(activity, 640, 480);
		// Saving clears editsDone. The reset removes any earlier dialog, so a null below proves
		// back showed none.
		clickUpperBarButton(activity, 1);
		ShadowAlertDialog.reset();

		activity.onBackPressed();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startLayout).getVisibility());
		assertFalse(activity.isFinishing());
	}
}
