/*
 * Places one meme image over a photo as a movable overlay, either centered on a detected face or
 * at a fixed spot near the top-left of the bitmap area. The four-argument constructor runs init,
 * which sizes and positions the view through RelativeLayout margins, inflates the control layout,
 * loads the image and attaches touch listeners to the move, resize, rotate and close buttons and
 * to the image itself. Those listeners change one shared LayoutParams object and the size and
 * angle fields, and report through the static touchingMeme and editsDone flags and MainActivity's
 * static selection state. Views made with the other constructors skip init, so their child views
 * stay null.
 */
package com.oblatia.selfiememe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustomizedMemeView extends RelativeLayout{

	public final static String LOG_TAG = "CustomizedMemeView";
	
	private RelativeLayout mView;
	
	private ImageView rotateImageButton;
	private ImageView moveImageButton;
	private ImageView resizeImageButton;
	private ImageView closeImageButton;
	private ImageView selectedImageView;

	public ImageView contentImageView;
	public int memeId;
	
	/**
	 * Size of the meme bitmap; set in init and copied from layoutParams only when a resize gesture
	 * ends, so setFaceResource scales to the last finished size.
	 */
	private int width,height;
	/**
	 * Hold the initial margins, then during a move drag the finger's offset from the view's
	 * top-left margin.
	 */
	private int xPosition,yPosition;
	/**
	 * Anchor for resize (the last touch that changed the size) and for rotate (a pivot derived
	 * from the touch-down point).
	 */
	private int xPositionAux,yPositionAux;
	/**
	 * Angle of the rotate drag in progress; mlastDegrees holds the sum of finished drags.
	 */
	private float mDegrees;
	private float mlastDegrees;
	
	private RelativeLayout.LayoutParams layoutParams;
	
	private Bitmap memeBitmap;
	
	/**
	 * Static, so shared by every meme view: true from a touch-down to a touch-up on any control or
	 * image.
	 */
	public static boolean touchingMeme = false;
	
	private boolean isSelected;
	
	public static boolean editsDone = false; 
	
	public CustomizedMemeView(Context context) {
		super(context);
	}
	
	public CustomizedMemeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomizedMemeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Only constructor that calls init; face may be null, selected shows the controls, and random
	 * picks a random meme instead of MainActivity.selectedMemeId.
	 */
	public CustomizedMemeView(Context context, FaceDetector.Face face, boolean selected, boolean random)
	{
		super(context);
		init(face, selected, random);
	}
	
	public void setSelectedAndShowControls(boolean selected)
	{
		isSelected=selected;
		
		if(selected)
		{
		    rotateImageButton.setVisibility(View.VISIBLE);
		    moveImageButton.setVisibility(View.VISIBLE);
		    resizeImageButton.setVisibility(View.VISIBLE);
		    closeImageButton.setVisibility(View.VISIBLE);
		    selectedImageView.setVisibility(View.VISIBLE);
		    
		    // Registers with MainActivity, then clears the background of all
		    // GlobalData.MEME_AMOUNT thumbnails so that only this meme's thumbnail stays
		    // highlighted.
		    MainActivity.setSelectedMemeView(this);
		    
		    // Deselect all memes
		    for(int i=0;i<GlobalData.MEME_AMOUNT;i++)
		    	MainActivity.memesImageViewArray[i].setBackgroundResource(0);
			
		    // Select this meme
		    MainActivity.memesImageViewArray[memeId-1].setBackgroundResource(R.color.top_bar_background);
		    // memeId is 1-based and the thumbnail array 0-based: meme 3 uses index 2 and scrolls
		    // to 2*120 = 240 px.
		    MainActivity.memesScrollView.smoothScrollTo((memeId-1)*120, 0);
		    
		    MainActivity.selectedMemeId = memeId;
		}
		else
		{
		    // Deselecting only hides the controls; MainActivity's selection state is left as it
		    // is.
		    rotateImageButton.setVisibility(View.INVISIBLE);
		    moveImageButton.setVisibility(View.INVISIBLE);
		    resizeImageButton.setVisibility(View.INVISIBLE);
		    closeImageButton.setVisibility(View.INVISIBLE);
		    selectedImageView.setVisibility(View.INVISIBLE);
		}
		
		invalidate();
	}
	
	public void setFaceResource(int resourceIndex)
	{
		memeId = resourceIndex;
		// Resolves the drawable by name, so id 7 loads example7.
		memeBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("example" + memeId, "drawable", GlobalData.getContext().getPackageName()));
		
		Matrix matrix = new Matrix(); 
		matrix.postRotate(mlastDegrees); 
		
		// Scales to the stored size, then re-applies the accumulated angle, so a new image keeps
		// the current size and rotation.
		Bitmap aux = Bitmap.createScaledBitmap(memeBitmap, width, height, true);
		
		aux = Bitmap.createBitmap(aux, 0, 0, width, height, matrix, true); 
		contentImageView.setImageBitmap(aux);
		
		editsDone = true;
	}
	
	private void init(FaceDetector.Face face, boolean selected, boolean random) 
	{	
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		
		if(face!=null)
		{
			// Side is three eye distances times density; eyes 40 px apart at density 2 give 240.
			// The minimum check compares that scaled value with 100, and the fallback is
			// 100*density, for example 200 at density 2. Subtracting half the side centers the
			// view on the face midpoint.
			PointF midPoint = new PointF();
			face.getMidPoint(midPoint);
			
			// Size of the view
			width=height=(int) (face.eyesDistance()*3*density);
			
			//Ensures it is not too small
			if(width<100)
				width=height=(int) (100*density);

			// Coordinates of the view
			xPosition=(int) midPoint.x - width/2;
			yPosition=(int) midPoint.y - height/2;	
		}
		else
		{
			// Without a face the size comes from the memeViewSize dimension, and the view sits 20
			// px inside the bitmap padding.
			width=height=(int) getResources().getDimension(R.dimen.memeViewSize);
			xPosition=MainActivity.bitmapPadding + 20;
			yPosition=MainActivity.bitmapPadding + 20;
			mlastDegrees=0;
		}		
		
		// Inflated without attaching, so the child lookups below run on it first; it is added as
		// the last step of init.
		mView = (RelativeLayout) ( (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ).inflate(R.layout.customized_meme, this, false);

		// RelativeLayout skips its own drawing by default; this lets invalidate redraw it.
		setWillNotDraw(false); 

		// The move and resize listeners keep changing this same object and then re-apply it.
		layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.leftMargin = xPosition;
		layoutParams.topMargin = yPosition;
		setLayoutParams(layoutParams);
		
		contentImageView = (ImageView) mView.findViewById(R.id.contentImageView);
		selectedImageView = (ImageView) mView.findViewById(R.id.selectedImageView);
		rotateImageButton = ((ImageView) mView.findViewById(R.id.rotateImageButton));
        moveImageButton = ((ImageView) mView.findViewById(R.id.moveImageButton));
        resizeImageButton = ((ImageView) mView.findViewById(R.id.resizeImageButton));
        closeImageButton = ((ImageView) mView.findViewById(R.id.closeImageButton));
        
        // Must follow the child lookups and the size setup, since setFaceResource writes to
        // contentImageView and scales to width and height.
        if(random)
        	setFaceResource(Auxiliar.randInt(1, GlobalData.MEME_AMOUNT));
        else
        	setFaceResource(MainActivity.selectedMemeId);     
        
        // Runs after setFaceResource so memeId is set for the thumbnail highlight.
        setSelectedAndShowControls(selected);
        
        moveImageButton.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			// Raw screen coordinates are used because the view moves under the finger, which
    			// would shift view-relative coordinates.
    			final int X = (int) event.getRawX();
    			final int Y = (int) event.getRawY();

    			editsDone = true;
    			
    			// Masking drops the pointer-index bits, so secondary-pointer events match their
    			// ACTION_POINTER cases.
    			switch (event.getAction() & MotionEvent.ACTION_MASK) {
    			case MotionEvent.ACTION_DOWN:
    				
    				moveImageButton.setBackgroundResource(R.drawable.edit_move_selected);
    				
    				xPosition = X - layoutParams.leftMargin;
    				yPosition = Y - layoutParams.topMargin;

    				touchingMeme = true;
    				break;
    				
    			case MotionEvent.ACTION_UP:
    				moveImageButton.setBackgroundResource(R.drawable.edit_move_normal);
    				touchingMeme = false;
    				break;
    				
    			case MotionEvent.ACTION_POINTER_DOWN:
    				break;

    			case MotionEvent.ACTION_POINTER_UP:
    				break;

    			case MotionEvent.ACTION_MOVE:
    	
    				// A margin changes only while it stays positive, so the view stops at the
    				// parent's top and left edges; with offset 50 and X 30, leftMargin stays as it
    				// is.
    				if(X-xPosition>0)
    					layoutParams.leftMargin = X - xPosition;
    				
    				if(Y-yPosition>0)
    					layoutParams.topMargin = Y - yPosition;
    					
    				setLayoutParams(layoutParams);
    	       		break;
    			}
    			
    			invalidate();
    			// Returning true consumes the down event, so the later move and up events reach
    			// this listener.
    			return true;
    		}
    	});
        
        resizeImageButton.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			final int X = (int) event.getRawX();
    			final int Y = (int) event.getRawY();
    			
    			editsDone = true;
    			
    			switch (event.getAction() & MotionEvent.ACTION_MASK) {
    			case MotionEvent.ACTION_DOWN:
    				
    				resizeImageButton.setBackgroundResource(R.drawable.edit_resize_selected);
    				
    				yPositionAux = Y;
    				xPositionAux = X;
    				touchingMeme = true;
    				break;
    				
    			case MotionEvent.ACTION_UP:
    				
    				resizeImageButton.setBackgroundResource(R.drawable.edit_resize_normal);
    				width=layoutParams.width;
    				height=layoutParams.height;
    				touchingMeme = false;
    				break;
    				
    			case MotionEvent.ACTION_POINTER_DOWN:
    				break;

    			case MotionEvent.ACTION_POINTER_UP:
    				break;

    			case MotionEvent.ACTION_MOVE:
    	
    				// xPositionAux-X is how far the finger moved left, so dragging right grows the
    				// view: width 300, anchor 500, X 520 gives 320. Each axis changes, and moves
    				// its anchor, only while the new size stays above twice editButtonSize.
    				if(layoutParams.width-(xPositionAux-X) > 2*getResources().getDimension(R.dimen.editButtonSize))
    				{
    					layoutParams.width -= (xPositionAux-X);
    					xPositionAux=X;
    				}
    				
    				if(layoutParams.height-(yPositionAux-Y) > 2*getResources().getDimension(R.dimen.editButtonSize))
    				{
    					layoutParams.height -= (yPositionAux-Y);
    					yPositionAux=Y;
    				}
    					
    				setLayoutParams(layoutParams);
    	       		break;
    			}
    			
    			invalidate();
    			return true;
    		}
    	});
        
        closeImageButton.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {

    			editsDone = true;
    			
    			switch (event.getAction() & MotionEvent.ACTION_MASK) {
    			case MotionEvent.ACTION_DOWN:
    				
    				closeImageButton.setBackgroundResource(R.drawable.edit_close_selected);
        			
    				touchingMeme = true;
    				break;
    				
    			case MotionEvent.ACTION_UP:	
    				
    				// Removes the inflated content from this layout and drops this view from
    				// MainActivity.customizedMemesArray.
    				removeView(mView);
    				MainActivity.customizedMemesArray.remove(CustomizedMemeView.this);
    				touchingMeme = false;
    				break;
    				
    			case MotionEvent.ACTION_POINTER_DOWN:
    				break;

    			case MotionEvent.ACTION_POINTER_UP:
    				break;

    			case MotionEvent.ACTION_MOVE:
    	       		break;
    			}
    			
    			invalidate();
    			return true;
    		}
    	});
        
        rotateImageButton.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			final int X = (int) event.getRawX();
    			final int Y = (int) event.getRawY();
    			
    			editsDone = true;

    			switch (event.getAction() & MotionEvent.ACTION_MASK) {
    			case MotionEvent.ACTION_DOWN:
    				
    				rotateImageButton.setBackgroundResource(R.drawable.edit_rotate_selected);
    				
    				// The pivot sits half a width left of and half a height below the touch.
    				xPositionAux = X - layoutParams.width/2;
    				yPositionAux = Y + layoutParams.height/2;
    				touchingMeme = true;
    				break;
    				
    			case MotionEvent.ACTION_UP:	
    				
    				rotateImageButton.setBackgroundResource(R.drawable.edit_rotate_normal);
					// The gesture angle is folded into the total only on release, then cleared so
					// that a tap without a drag adds nothing. During a drag, total plus gesture is drawn.
					mlastDegrees += mDegrees;
					mDegrees = 0;
					touchingMeme = false;
					break;
    				
    			case MotionEvent.ACTION_POINTER_DOWN:
    				break;

    			case MotionEvent.ACTION_POINTER_UP:
    				break;

    			case MotionEvent.ACTION_MOVE:
    	
    				double dx = X - xPositionAux;
       				// Negated so that up is positive, as atan2 expects.
       				double dy = -( Y - yPositionAux);
    
    		        // Use atan2 to find angle here
       				double inRads = Math.atan2(dy, dx);
    		        
    				// Correct any roll over
    				if (inRads < 0)
    					inRads = Math.abs(inRads);
    				else
    					inRads = 2.0 * Math.PI - inRads;
       				
    				// The fold above turns atan2's counter-clockwise result into a clockwise angle
    				// in [0, 2π]. On a square view the first move gives dx = dy, so atan2 = π/4,
    				// which folds to 7π/4 = 315°; adding 45 gives 360°, the same as no turn, so
    				// the drag starts from the current angle.
    				mDegrees = (float)Math.toDegrees(inRads)+45;

    				Matrix matrix = new Matrix(); 
    				matrix.postRotate(mlastDegrees + mDegrees); 
    				
    				// Each move starts again from the unrotated memeBitmap at the current layout
    				// size, so the result never builds on earlier rotated output.
    				Bitmap aux = Bitmap.createScaledBitmap(memeBitmap, layoutParams.width, layoutParams.height, true);
    				
    				aux = Bitmap.createBitmap(aux, 0, 0, aux.getWidth(), aux.getHeight(), matrix, true); 
    				contentImageView.setImageBitmap(aux);
    	       		break;
    			}
    			
    			invalidate();
    			return true;
    		}
    	});
        
		/**
		 * React to touch
		 */
		contentImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					
					touchingMeme = true;
					
					break;

				case MotionEvent.ACTION_UP:	
					
					// Tapping a selected meme clears the selection in MainActivity and hides
					// zoomButton; tapping an unselected one passes it to
					// MainActivity.unselectedAllButThis.
					if(isSelected)
					{
				        MainActivity.setSelectedMemeView(null);
					    MainActivity.unselectedAllButThis(null);
					    MainActivity.zoomButton.setVisibility(View.INVISIBLE);
					}
					else
					    MainActivity.unselectedAllButThis(CustomizedMemeView.this);
	       			
					touchingMeme = false;
	       			
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:

					break;

				case MotionEvent.ACTION_POINTER_UP:

					break;

				case MotionEvent.ACTION_MOVE:
	       		break;
				}

				return true;
			}
		});
		
        // Added only after all listeners are set.
        addView(mView);
	}
}
