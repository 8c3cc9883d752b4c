/*
 * Runs the meme editing screen. The user takes or picks a photo, which is decoded into a padded
 * normal bitmap and a larger zoomed one; Android's FaceDetector then places one CustomizedMemeView
 * per face found, or one default view, over the photo inside workingImageWrapper. Thumbnails in a
 * horizontal strip choose a meme id that is applied to the selected view, and many static fields
 * let other classes reach the selection, the wrapper and the zoom button. Saving renders the
 * wrapper, crops off the padding and writes a JPEG, which the share handlers write as a temporary
 * file and pass on to SocialShare or, for Facebook, upload once the session callback reports an
 * open session. Zoom must be off before saving, and interstitial ads are shown and reloaded around
 * saves and shares.
 */
package com.oblatia.selfiememe;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity { 
	
	public static AdRequest adRequest;
	
	public static boolean connectionAvailable;
	/**
	 * Border in pixels from R.dimen.bitmapPadding, drawn around the decoded photo on every side
	 * and cropped off again when saving; the zoomed image uses it times SCALE_FACTOR.
	 */
	public static int bitmapPadding;
	/**
	 * Meme chosen in the thumbnail strip; thumbnails are tagged 1 to GlobalData.MEME_AMOUNT, so
	 * onCreate starts it at 1.
	 */
	public static int selectedMemeId;
	/**
	 * Replaced by a freshly loading ad after each show attempt, so the next attempt can find it
	 * loaded.
	 */
	public static InterstitialAd interstitial;
	/**
	 * Meme views currently over the photo, in the order added; searchFacesInBitmap empties it and
	 * the zoom handlers rescale each entry.
	 */
	public static ArrayList<CustomizedMemeView> customizedMemesArray;
	public static RelativeLayout workingImageWrapper;
	public AdView topAdsBanner;
	public Uri photoUri;
	public static CustomizedMemeView selectedMemeView;
	public static HorizontalScrollView memesScrollView;
	/**
	 * Static so the thumbnails are built once and reused when the activity is created again;
	 * onCreate moves them into the new strip.
	 */
	public static ImageView[] memesImageViewArray;
	static ImageView baseImageView;
	/**
	 * Ratio between the zoomed and the normal image, used both when decoding and when resizing
	 * meme views.
	 */
	public static double SCALE_FACTOR = 1.6;
	/**
	 * Request codes that tell onActivityResult whether the camera or the picker returned.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 99;
	private static final int REQUEST_LOAD_PHOTO = 100;
	private static RelativeLayout contentRelativelayout;
	private TwoDScrollView mImageScrollView;
	private LinearLayout startLayout;
	/**
	 * Mirrors startLayout visibility; onBackPressed uses it to choose between leaving the app and
	 * returning to the start screen.
	 */
	private boolean startLayoutShowing;
	private ProgressBar progressBar;
	private FrameLayout upperBarDisabledLinearLayout;
	/**
	 * True while baseImageView shows workingImageZoomed and the meme views are scaled up; saving
	 * is refused while it is true.
	 */
	private boolean isZoomed;
	static ImageButton zoomButton;
	/**
	 * Length of the faces array and the face limit handed to FaceDetector.
	 */
	private static int MAX_FACES = 25;
	private int faceCount;
	private Bitmap workingImageZoomed;

	private ImageView tutorialImageView;
	private Bitmap workingImage;
	/**
	 * Becomes true once a decode finishes; the base image click handler uses it to choose zoom
	 * button visibility.
	 */
	private boolean imageSet;
	float dist0,distCurrent;
	final int IDLE=0;
	final int TOUCH=1;
	final int PINCH=2;
	int touchState;
	
	/**
	 * Survives recreation through onSaveInstanceState; cleared in onSessionStateChange when the
	 * token update arrives.
	 */
	public static boolean pendingPublishReauthorization=false;
	private BitmapFactory.Options bitmap_options;
	private SocialShare mSocialShareHelper;
	private UiLifecycleHelper uiHelper;
	Session.StatusCallback callback;
	/**
	 * Temp file waiting for the Facebook upload; non-null means an upload is pending, and it is
	 * cleared once uploadPhotoToFacebook returns true.
	 */
	private Uri mUriShareImage;
	private FaceDetector.Face [] faces;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_main);
		 //Seteamos onclickListener a las imageviews		  
		 
		 LinearLayout memesLayout = (LinearLayout) findViewById(R.id.memesLinearLayout);
		 startLayout = (LinearLayout) findViewById(R.id.startLayout);
		 startLayoutShowing = true;
		 upperBarDisabledLinearLayout = (FrameLayout) findViewById(R.id.upperBarDisabledLinearLayout);
		 
		 workingImageWrapper = (RelativeLayout) findViewById(R.id.workingImageWrapper);
		 workingImageWrapper.setDrawingCacheEnabled (true);
		 workingImageWrapper.setDrawingCacheQuality (View.DRAWING_CACHE_QUALITY_HIGH  );
		 mImageScrollView = (TwoDScrollView)findViewById (R.id.twoDScrollView);		
		 
		 bitmapPadding = getResources().getDimensionPixelSize(R.dimen.bitmapPadding);

		 zoomButton = (ImageButton) findViewById(R.id.zoomButton);
		 tutorialImageView = (ImageView) findViewById(R.id.tutorialImageView);
		 progressBar = (ProgressBar) findViewById(R.id.progressBar);
		 progressBar.setVisibility(View.INVISIBLE);
		 memesScrollView = (HorizontalScrollView) findViewById(R.id.memesScrollView);
		 	 
		 contentRelativelayout = (RelativeLayout) findViewById(R.id.content_relativelayout);
		 baseImageView = (ImageView) findViewById(R.id.baseImageView);
		 
		 //mostramos el tutorial la primera vez que se abre la app
		 if(GlobalData.getTimesExecuted() == 0){
			 Intent tutorialIntent = new Intent().setClass(this, Tutorial.class);
	         startActivity(tutorialIntent);
		 }
		 GlobalData.increaseTimesExecuted();
		 
		 tutorialImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent tutorialIntent = new Intent().setClass(MainActivity.this, Tutorial.class);
		         startActivity(tutorialIntent);
			}
		});
		 
		 imageSet = false;
		 CustomizedMemeView.editsDone = false; // Si es true nos avisará antes de salir de la app si realmente queremos salir
		 selectedMemeView = null;
		 MainActivity.selectedMemeId = 1;
		 customizedMemesArray = new ArrayList<CustomizedMemeView>();
		 mSocialShareHelper = new SocialShare(this, progressBar);
		 
		 // Tapping the photo outside any meme view deselects them all.
		 baseImageView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					unselectedAllButThis(null);
					if(imageSet){						
						zoomButton.setVisibility(View.INVISIBLE);
						MainActivity.selectedMemeView = null;
					}
					else
						zoomButton.setVisibility(View.VISIBLE);

				}
			});
			
			// Built only when the static array is empty, so a recreated activity reuses the
			// thumbnails from the earlier instance.
			if (MainActivity.memesImageViewArray == null){
				// Creamos e inicializamos
				MainActivity.memesImageViewArray = new ImageView[GlobalData.MEME_AMOUNT];	
					
				// Loop is 1-based to match drawable names and tags: i = 1 loads "example1", gets
				// tag 1 and is stored at index 0.
				for (int i = 1; i <= GlobalData.MEME_AMOUNT; i ++) {
					//crear en la carpeta de drawable con el nombre example1 xml
					int id = getResources().getIdentifier("example" + i, "drawable", getPackageName());
					ImageView imageView = new ImageView(this);

					// Fixed 120 px width so every thumbnail takes the same space in the strip.
					LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT);
					imageView.setLayoutParams(vp);				
	 
					imageView.setImageResource(id);
					imageView.setTag(i);					
					MainActivity.memesImageViewArray[i-1] = imageView;
				}
			}
			
			for (int i = 0; i < GlobalData.MEME_AMOUNT; i++) {
				MainActivity.memesImageViewArray[i].setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// With no selected view the click only changes the highlight and
						// selectedMemeId, which later views can use.
						if(MainActivity.selectedMemeView != null){
							MainActivity.selectedMemeView.setFaceResource((Integer)v.getTag());
						}
						// Clears the highlight from every thumbnail so only the clicked one stays
						// marked.
						for (int i = 0; i < GlobalData.MEME_AMOUNT; i++) {
							MainActivity.memesImageViewArray[i].setBackgroundResource(0);
						}
						v.setBackgroundResource(R.color.top_bar_background);
						MainActivity.selectedMemeId = (Integer)v.getTag();
						
					}
				});
					
				// A view can have only one parent, so a thumbnail still attached to the strip of
				// an earlier instance is detached first; addView would throw otherwise.
				if(MainActivity.memesImageViewArray[i].getParent() != null){
					((LinearLayout) MainActivity.memesImageViewArray[i].getParent()).removeView(MainActivity.memesImageViewArray[i]);
				}
				memesLayout.addView(MainActivity.memesImageViewArray[i]);
			}

			// An interstitial loaded by an earlier instance is shown before being replaced by a
			// new one.
			if(interstitial != null){
				if(interstitial.isLoaded()){
					interstitial.show();
				}
			}

			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");			
			adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) findViewById(R.id.adView);

			adView.loadAd(adRequest);
			interstitial.loadAd(adRequest);
			
			if (savedInstanceState != null) {
				// Restores the Facebook re-authorization flag and the camera's photo URI saved in
				// onSaveInstanceState.
				pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
				photoUri = savedInstanceState.getParcelable(PHOTO_URI_KEY);
			}
			
			// Routes every Facebook session change to onSessionStateChange, where a pending share
			// is uploaded.
			callback = new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					onSessionStateChange(session, state, exception);
				}
			};
			
			uiHelper = new UiLifecycleHelper(this, callback);
			uiHelper.onCreate(savedInstanceState);
			mUriShareImage = null;
			
			if(GlobalData.showRateDialogOnStart){
				DialogFragment df = RateDialog.newInstance();
				df.show(getSupportFragmentManager(), "RATE_DIALOG");
			}
			
			zoomButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Zooming scales each meme view's size, position and inner margin by
					// SCALE_FACTOR. zoomOut divides by the same factor. Both round to whole pixels,
					// so zooming out gives back the sizes from before. The inner image margin is
					// taken from leftMargin and applied to all four sides.
					if(!isZoomed){
						baseImageView.setImageBitmap(workingImageZoomed);
						for(CustomizedMemeView item : customizedMemesArray){
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)item.getLayoutParams();
							// Example: a width of 200 becomes round(320.0) = 320 and a left margin
							// of 15 becomes 24.
							layoutParams.height = (int)Math.round(layoutParams.height * SCALE_FACTOR); 
							layoutParams.width = (int)Math.round(layoutParams.width * SCALE_FACTOR);
						    layoutParams.leftMargin = (int)Math.round(layoutParams.leftMargin*SCALE_FACTOR);
						    layoutParams.topMargin = (int)Math.round(layoutParams.topMargin*SCALE_FACTOR);
						    item.setLayoutParams(layoutParams);
						    
						    RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams)item.contentImageView.getLayoutParams();
						    int newMargin = (int)Math.round(imageLayoutParams.leftMargin * SCALE_FACTOR);
						    imageLayoutParams.setMargins(newMargin, newMargin, newMargin, newMargin);
						    item.contentImageView.setLayoutParams(imageLayoutParams);
						    
						    item.invalidate();
						}
						isZoomed = true;
						zoomButton.setImageResource(R.drawable.zoom_out);
					}
					else{
						zoomOut();
					}
				}
			});
			
	}
	
	/**
	 * Restores the normal bitmap and divides each meme view's size, position and inner margin by
	 * SCALE_FACTOR; for example a width of 320 returns to 200 and a margin of 24 to 15.
	 */
	private void zoomOut() {
		baseImageView.setImageBitmap(workingImage);
		for(CustomizedMemeView item : customizedMemesArray){
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)item.getLayoutParams();
			layoutParams.height = (int)Math.round(layoutParams.height / SCALE_FACTOR); 
			layoutParams.width = (int)Math.round(layoutParams.width / SCALE_FACTOR);
		    layoutParams.leftMargin = (int)Math.round(layoutParams.leftMargin / SCALE_FACTOR);
		    layoutParams.topMargin = (int)Math.round(layoutParams.topMargin / SCALE_FACTOR);
		    item.setLayoutParams(layoutParams);
		    
		    RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams)item.contentImageView.getLayoutParams();
		    int newMargin = (int)Math.round(imageLayoutParams.leftMargin / SCALE_FACTOR);
		    imageLayoutParams.setMargins(newMargin, newMargin, newMargin, newMargin);
		    item.contentImageView.setLayoutParams(imageLayoutParams);
		    
		    item.invalidate();
		}
		isZoomed = false;
		zoomButton.setImageResource(R.drawable.zoom_in);
	}
	
	@Override
	public void onBackPressed() {
	 	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 	 builder.setTitle(getString(R.string.load_dialog_title));
         builder.setMessage(getString(R.string.load_dialog_text));
         builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
 	             // Shows the start screen again without removing the current photo or meme views.
 	             startLayout.setVisibility(View.VISIBLE);
 	             startLayoutShowing = true;					
			}
		});
         
         builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
 			
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				dialog.dismiss();	
 			}
 		});
         
	    if(!startLayoutShowing){
	    	if(CustomizedMemeView.editsDone){
	    		 AlertDialog alert = builder.create();
	             alert.show();
	    	}
	    	else{
  	             startLayout.setVisibility(View.VISIBLE);
  	             startLayoutShowing = true;	    		
	    	}
	    }
	    else
	    	super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	protected void onStart() {
	  // Analytics activity start and stop are paired in onStart and onStop.
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);  
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		// photoUri is kept so a camera result delivered after recreation still knows which file
		// was written.
		outState.putParcelable(PHOTO_URI_KEY, photoUri);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	/**
	 * Saves the temp image into mUriShareImage and opens the session; the upload happens in
	 * onSessionStateChange once the callback reports an open session. If saving fails,
	 * mUriShareImage stays null, so the callback uploads nothing.
	 */
	public void shareFacebookClicked(View v){
		tryToShowAdmobInterstitial();
		if(Auxiliar.isConnectionAvailable()){
			progressBar.setVisibility(View.VISIBLE);
			EasyTracker easyTracker = EasyTracker.getInstance(GlobalData.getContext());
			easyTracker.send(MapBuilder.createEvent("Compartir foto", "Facebook", "", 0L).build());
			mUriShareImage = saveImageToFile(true);
			if(mUriShareImage == null)
				progressBar.setVisibility(View.INVISIBLE);
			Session.openActiveSession(this, true, callback);
		}
		else{
			Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Writes the temp image, hands it to SocialShare and hides the progress bar right after that
	 * call returns.
	 */
	public void shareTwitterButton(View v){
		tryToShowAdmobInterstitial();
		if(Auxiliar.isConnectionAvailable()){
			progressBar.setVisibility(View.VISIBLE);
			EasyTracker easyTracker = EasyTracker.getInstance(GlobalData.getContext());
			easyTracker.send(MapBuilder.createEvent("Compartir foto", "Twitter", "", 0L).build());
			Uri newImageURi = saveImageToFile(true);
			mSocialShareHelper.shareTwitter(newImageURi);
			progressBar.setVisibility(View.INVISIBLE);
		}
		else{
			Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	
		/**
		 * Same flow as Twitter, without the connectivity check.
		 */
		public void shareWhatsappButton(View v){
			tryToShowAdmobInterstitial();
			progressBar.setVisibility(View.VISIBLE);
			EasyTracker easyTracker = EasyTracker.getInstance(GlobalData.getContext());
			easyTracker.send(MapBuilder.createEvent("Compartir foto", "WhatsApp", "", 0L).build());
			Uri newImageURi = saveImageToFile(true);
			mSocialShareHelper.shareWhatsApp(newImageURi);
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		
		public void shareLineButton(View v){
			tryToShowAdmobInterstitial();
			progressBar.setVisibility(View.VISIBLE);
			EasyTracker easyTracker = EasyTracker.getInstance(GlobalData.getContext());
			easyTracker.send(MapBuilder.createEvent("Compartir foto", "Line", "", 0L).build());
			Uri newImageURi = saveImageToFile(true);
			mSocialShareHelper.shareLine(newImageURi);
			progressBar.setVisibility(View.INVISIBLE);
		}
		
	
	 public void loadImage(View v) {		
		  // The chooser result comes back under REQUEST_LOAD_PHOTO with the picked image's Uri in
		  // data.
		  Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		  photoPickerIntent.setType("image/*");
		  Intent chooserIntent = Intent.createChooser(photoPickerIntent, getString(R.string.load_image));
		  startActivityForResult(chooserIntent, REQUEST_LOAD_PHOTO);
	 }
	 
	 //take a photo using device camera
	 public void takePhoto(View v) {
	    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The camera writes the full image to photoUri because of EXTRA_OUTPUT; the file name
			// is fixed, and saveImageToFile writes its temp share image to the same file.
			File imageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie Meme");
			imageRoot.mkdirs();
			File imageFile = new File(imageRoot, "selfie_meme_temp.jpg");
			photoUri = Uri.fromFile(imageFile);

	    	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	    	startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	 }
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		 // Facebook's helper and the active session see every result first so login results reach
		 // them; only this activity's two request codes are handled after that.
		 super.onActivityResult(requestCode, resultCode, data);
		 uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			 @Override
			 public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				 // nothing
			 }

			 @Override
			 public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				 // nothing
			 }
		 });
		 Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    		 
		 switch(requestCode) { 
		 // The captured image is read from photoUri, not from data, because the camera was told
		 // where to write it.
		 case REQUEST_IMAGE_CAPTURE:
		     if(resultCode == RESULT_OK) {
		    	 startLayoutShowing = false;
		    	 startLayout.setVisibility(View.INVISIBLE);
		    	 CustomizedMemeView.editsDone = true;
		    	 decodeBitmapFromIntent(photoUri);				    		 
		     }
		     break;
		 case REQUEST_LOAD_PHOTO:
			 if(resultCode == RESULT_OK){
				 startLayout.setVisibility(View.INVISIBLE);
				 startLayoutShowing = false;
				 // The picker returns the chosen image's Uri as the intent data.
				 Uri imageUri = data.getData();
		    	 decodeBitmapFromIntent(imageUri);
			 }
			 break;
		 }
	 }
	
	/**
	 * Decodes the picked or captured image twice, at screen width and at SCALE_FACTOR times screen
	 * width, each framed by a border of bitmapPadding on every side. An OutOfMemoryError from
	 * either pass shows a toast and leaves the earlier image and faces in place.
	 */
	private void decodeBitmapFromIntent(Uri imageUri) {
		try{
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	// First pass reads only the image dimensions into options without allocating
		    	// pixels; failures here are only logged.
		    	options.inJustDecodeBounds = true;
		    	
		    	try {
					InputStream is = getContentResolver().openInputStream(imageUri);
					BitmapFactory.decodeStream(is,null,options);
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	
		    	bitmap_options = options;
		    	// RGB_565 is the pixel format FaceDetector requires, and the same options feed
		    	// both scaling passes.
		    	bitmap_options.inPreferredConfig = Bitmap.Config.RGB_565;
		    	
		    	//metodo para escalar bitmap sin cargar en memoria
		    	
		    	DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				//scale image to fit screen
				Bitmap auxImage = Auxiliar.scaleImage(bitmap_options, imageUri, metrics.widthPixels);
				
				// Example: if scaleImage returns 721x960 with a padding of 10, the width 741
				// becomes 740 and the height is 980.
				int workingImageWidth = auxImage.getWidth() + MainActivity.bitmapPadding * 2;
				// FaceDetector needs an even image width, so an odd width loses one column.
				if((workingImageWidth % 2) != 0)
					workingImageWidth -= 1;
				int workingImageHeight = auxImage.getHeight() + MainActivity.bitmapPadding * 2;
				Bitmap normalImage = Bitmap.createBitmap(workingImageWidth, workingImageHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(normalImage);
				canvas.drawBitmap(auxImage, MainActivity.bitmapPadding, MainActivity.bitmapPadding, null);
				
				//Zoomed image
				auxImage = Auxiliar.scaleImage(bitmap_options, imageUri, (int)(metrics.widthPixels * SCALE_FACTOR));
			
				// Padding is scaled too: with padding 10, 32 pixels are added to each dimension
				// and the photo is drawn at offset 16.
				workingImageWidth = (int) (auxImage.getWidth() + MainActivity.bitmapPadding * 2 * SCALE_FACTOR);
				if((workingImageWidth % 2) != 0)
					workingImageWidth -= 1;
				workingImageHeight = (int) (auxImage.getHeight() + MainActivity.bitmapPadding * 2 * SCALE_FACTOR);
				workingImageZoomed = Bitmap.createBitmap(workingImageWidth, workingImageHeight, Bitmap.Config.RGB_565);
				Canvas canvasZoomed = new Canvas(workingImageZoomed);
				canvasZoomed.drawBitmap(auxImage, (int)(MainActivity.bitmapPadding * SCALE_FACTOR) , (int)(MainActivity.bitmapPadding * SCALE_FACTOR), null);
				// workingImage and imageSet change only after both bitmaps were built.
				workingImage = normalImage;
				imageSet = true;
		    	searchFacesInBitmap();
		}
		catch (OutOfMemoryError e){
			Toast.makeText(this, R.string.image_too_big, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, R.string.image_load_error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Clears the old meme views and zoom state, shows the new image, then waits for the next
	 * layout pass before running face detection on workingImage.
	 */
	private void searchFacesInBitmap() {
		 
		 MainActivity.selectedMemeView = null;
		 
		 // borrar las imágenes anteriores si hubiera
		 for(CustomizedMemeView item : customizedMemesArray){
			 workingImageWrapper.removeView(item);
		 }
		 customizedMemesArray.clear();
		 isZoomed = false;
		 zoomButton.setImageResource(R.drawable.zoom_in);
		 baseImageView.setImageBitmap(workingImage);
		 upperBarDisabledLinearLayout.setVisibility(View.GONE);
		 zoomButton.setVisibility(View.VISIBLE);
		 
		 ViewTreeObserver vto = baseImageView.getViewTreeObserver(); 
		 vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			 @Override 
			 public void onGlobalLayout() { 
				 // Removed first so detection runs only once per image, not on every later layout.
				 MainActivity.baseImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					   
				 FaceDetector face_detector = new FaceDetector(workingImage.getWidth(), workingImage.getHeight(), MAX_FACES); 
				 faces = new FaceDetector.Face[MAX_FACES];
				 // findFaces fills faces from index 0 and returns how many it found, at most
				 // MAX_FACES.
				 faceCount = face_detector.findFaces(workingImage, faces);
				 
				 if(faceCount > 0){
					  for(int i = 0; i < faceCount; i++)
					  {	    	
						  // Each found face gets an unselected view placed from the detected face;
						  // the last one added is then selected and brought to the front.
						  addFace(faces[i], false, true);
					  }
					  unselectedAllButThis(customizedMemesArray.get(customizedMemesArray.size() - 1));
				 }
				 else{
					 // With no face found, one selected view with no face data is added so the
					 // user still has something to edit.
					 addFace(null, true, true);
				 }
				 
				 // Scrolls past the padding so the photo's top-left corner is in view.
				 mImageScrollView.smoothScrollTo(MainActivity.bitmapPadding, MainActivity.bitmapPadding);
			 } 
		 });
	}
	
	public void newFaceClicked(View v){
		 // Adds a selected view with no face data and random off.
		 addFace(null, true, false);
	}
	
	/**
	 * Passing null deselects every view; the zoom button is made visible only when a view is
	 * selected, and the selected one is drawn above the rest.
	 */
	public static  void unselectedAllButThis(CustomizedMemeView view){
		
		for(CustomizedMemeView item : customizedMemesArray){
			if(item != view)
				item.setSelectedAndShowControls(false);
			else{
				item.setSelectedAndShowControls(true);
				item.bringToFront();
			}
		}
		
		if(view != null)
			zoomButton.setVisibility(View.VISIBLE);
	}
	
	public static void setSelectedMemeView(CustomizedMemeView view){
		MainActivity.selectedMemeView = view;
	}
	
	/**
	 * Adds the view to both the wrapper and customizedMemesArray so zooming, saving and the next
	 * image load all find it; any added view counts as an edit.
	 */
	public void addFace(FaceDetector.Face face, boolean selected, boolean random) {
			
		CustomizedMemeView customizedMemeView = new CustomizedMemeView(this, face, selected, random);
		workingImageWrapper.addView(customizedMemeView);
		customizedMemesArray.add(customizedMemeView);
		
		if(selected)
			unselectedAllButThis(customizedMemeView);
		
		CustomizedMemeView.editsDone = true;
	}
	
	public void saveButton(View v) {
		// Permanent save with a timestamped name; the temp form is used by the share buttons.
		saveImageToFile(false);
	}
	
	/**
	 * Returns the written file's Uri, or null when zoomed or when writing fails. The temp form
	 * always writes the same file name; the permanent form adds media scanning, resets editsDone
	 * and offers sharing.
	 */
	public Uri saveImageToFile(boolean temp) {
		unselectedAllButThis(null);
	    Uri uri;
	    
		// The crop below uses the unscaled bitmapPadding, which matches only the normal-size
		// image.
		if(isZoomed){
			Toast.makeText(this, R.string.normal_zoom_needed, Toast.LENGTH_SHORT).show();
	    	uri = null;
		}
		else{
	    	zoomButton.setVisibility(View.INVISIBLE);
	    	
			OutputStream fOut = null;

	    	try {
		    	// Renders the wrapper, photo and meme views together, into a bitmap of the
		    	// wrapper's size.
		    	Bitmap bm = Bitmap.createBitmap(workingImageWrapper.getWidth(), workingImageWrapper.getHeight(), Bitmap.Config.RGB_565);
		    	Canvas canvas = new Canvas(bm);
		    	workingImageWrapper.draw(canvas);
				File imageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie Meme");
				imageRoot.mkdirs();
				File imageFile;
				
				if(temp){
					imageFile = new File(imageRoot, "selfie_meme_temp.jpg");
				}
				else {
					String dateString = new SimpleDateFormat("dd-MM-yyyy_hh-mm-ss").format(new Date());
					imageFile = new File(imageRoot, "selfie_meme_" +dateString +".jpg");
				}
						
				uri = Uri.fromFile(imageFile);
				fOut = new FileOutputStream(imageFile);
				
				// Cuts the padding border off: with a 740x980 base image and padding 10 this keeps
				// the 720x960 region starting at (10,10).
				Bitmap croppedBitmap = Bitmap.createBitmap(bm, bitmapPadding, bitmapPadding, baseImageView.getWidth() - bitmapPadding * 2, baseImageView.getHeight() - bitmapPadding * 2, null, true);
				
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
				
				if(!temp){
					tryToShowAdmobInterstitial();
					Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show();
					//evitar avisar del cierre en caso de que hayamos guardado
					CustomizedMemeView.editsDone = false;
					
					// Registers the new file with the media scanner so it shows up in the gallery.
					MediaScannerConnection.scanFile(this, new String[] { imageFile.toString() }, null, null);				
					 
					 DialogFragment df = ShareDialog.newInstance(this);
					 df.show(getSupportFragmentManager(), "SHARE");		 
				}				
			} 
	    	catch (Exception e) {
	    			Toast.makeText(this, R.string.image_saved_error, Toast.LENGTH_SHORT).show();
	    		uri=null;
	    	}
		}
		return uri;
	}

	/**
	 * Shows the current interstitial only if it has finished loading, then always replaces it with
	 * a new one that starts loading.
	 */
	public void tryToShowAdmobInterstitial(){
		
			if(interstitial != null){
				if(interstitial.isLoaded()){
					interstitial.show();
				}
			}
			
			//recargo un nuevo intersticial
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");			
			adRequest = new AdRequest.Builder().build();	
			interstitial.loadAd(adRequest);
	}
	
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final String PHOTO_URI_KEY = "photoUri";
	
	/**
	 * Uploads the pending image as soon as the session is open. It also uploads when a publish
	 * re-authorization was pending and the token was updated. Once uploaded, nothing is pending.
	 */
	public void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Without a pending image, session changes are ignored.
	    if(mUriShareImage != null){
			if (session != null && session.isOpened()) {
				if(mSocialShareHelper.uploadPhotoToFacebook(mUriShareImage))
					mUriShareImage = null;
		    } 
			else if (state.isOpened()) {
		        if (pendingPublishReauthorization && 
		                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
		                pendingPublishReauthorization = false;
		                if(mSocialShareHelper.uploadPhotoToFacebook(mUriShareImage))
		                	mUriShareImage = null;
		            }
		    } 
			else if (state.isClosed()) {
		    }
		}
	}
	
}
