/*
 * Draws the latest camera frame full-screen with a heads-up overlay, and turns touches on that
 * overlay into camera and app actions. setSnapshot works out a fill scale and mirroring from the
 * camera orientation and facing, and drawSnapshot applies it on every onDraw. onDraw then paints
 * the focus box, the zoom and sensitivity sliders, fading value labels and the bottom button row.
 * onTouch repeats the same layout arithmetic as onDraw, so hit areas line up only while the two
 * stay in step. The fade values are shared state: touches and the autofocus callback set them to
 * 1, and onDraw lowers them by elapsed seconds.
 */
package com.talrira.nightvisioncamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.woo.nightvisoncamera.R;

import java.io.File;

public class CameraOverlayView extends View implements Camera.AutoFocusCallback, View.OnTouchListener
{
	Bitmap cachedBitmap;
	/**
	 * Latest frame given to setSnapshot; while it is null, drawSnapshot fills the canvas black.
	 */
	Bitmap snapshot = null;

	PreviewRenderThread renderThread = null;
	Canvas overlayCanvas = null;

	float soundVolume = 0;
	int mode = 1;

	float elapsed = 0;

	float baseScale = 1;
	float lastScale = 0;
	float minScale = 0;

	float focusRingAlpha = 0;
	boolean focused = false;

	/**
	 * Per-axis scale set by setSnapshot. Both axes have the same magnitude, so the frame fills the
	 * view without distortion; one sign is negated for front-facing cameras to mirror the image.
	 */
	float scaleX = 1;
	float scaleY = 1;

	boolean switching = false;
	
	float touchOffset = 0;

	/**
	 * Opacity of the zoom percentage label, from 0 to 1. It is held at 1 while the zoom track is
	 * touched. After ACTION_UP it drops by one per second of drawing, so the label fades over
	 * about a second.
	 */
	float zoomHintAlpha = 0;
	boolean zoomHintFading = true;

	/**
	 * Same fade scheme as the zoom label, for the sensitivity label on the right-hand track.
	 */
	float sensitivityHintAlpha = 0;
	boolean sensitivityFading = true;

	float shutterAlpha = 0;
	/**
	 * Torch state as last confirmed by setFlashMode; onDraw forces it false when the camera
	 * reports no flash support.
	 */
	private boolean flashOn = false;
	
	/**
	 * Whether the gallery folder held files at the last check; it dims the gallery icon to half
	 * alpha and gates the gallery button.
	 */
	private boolean storageHasImages = false;
	
	float[] orientationValues = new float[3];
	
	boolean ready = false;
	boolean paused = false;
	boolean recording = false;
	boolean previewEnabled = true;
	
	/**
	 * Wall-clock time of the previous onDraw, in seconds. It is static, so every instance shares
	 * it; zero means no frame yet.
	 */
	static double lastFrameTime = 0;
	
	boolean multiTouch = false;
	boolean dragging = false;
	
	int frameCount = 0;
	
	CameraActivity activity;
	
	/**
	 * Set at the end of onDraw; onTouch requests a redraw only when more than 150 ms have passed
	 * since then.
	 */
	long lastDrawMillis = 0;
	
	DisplayMetrics metrics = new DisplayMetrics();
	Toast toast = null;
	
	int frameIndex = 0;
	
	boolean invalidated = false;
	
	float zoomLevel = 0;
	
	int activePointerId = -1;
	
	long lastTouchMillis = 0;
	long lastAutoFocusMillis = 0;
	
	/**
	 * Drawing objects are reused across frames instead of being allocated in onDraw; srcRect also
	 * serves as a scratch rectangle for the slider shapes.
	 */
	Paint iconPaint = new Paint();
	Paint hudPaint = new Paint();
	Rect srcRect = new Rect();
	Rect destRect = new Rect();
	Paint snapshotPaint = new Paint();
	Matrix drawMatrix = new Matrix();
	Paint bitmapPaint = new Paint();

	
	/**
	 * Checks the gallery folder once so the gallery icon starts in the right state, listens to its
	 * own touches, and caches display metrics for icon sizes and dpi-based spacing.
	 */
	CameraOverlayView(CameraActivity con)
	{	
		super(con);
		
		activity = con;
		
		checkGalleryFiles();
		
		setOnTouchListener(this);		
		
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	

	/**
	 * Draws a bitmap at its natural pixel size, with its top-left corner at (x, y).
	 */
	private void drawIcon(Canvas c,Bitmap bmp,int x,int y){
		srcRect.set(0, 0,bmp.getWidth(),bmp.getHeight());
		destRect.set(x, y,x+bmp.getWidth(), y+bmp.getHeight());
		c.drawBitmap(bmp, srcRect, destRect, bitmapPaint);
	}
	
	/**
	 * Builds the transform in order: move the bitmap centre to the origin, scale (and mirror)
	 * about it, rotate by the camera orientation, then move it to the canvas centre. Rotating
	 * about the origin after centring keeps the image centred at any angle. onDraw passes false
	 * for highQuality on every frame; the save path passes true to enable filtering and
	 * anti-aliasing.
	 */
	private void drawSnapshot(Canvas c,boolean highQuality){
		if(snapshot!=null)
    	{  
    		if(highQuality){
    			snapshotPaint.setFilterBitmap(true);
        		snapshotPaint.setAntiAlias(true);	
    		}else{
    			snapshotPaint.setFilterBitmap(false);
        		snapshotPaint.setAntiAlias(false);	
    		}
    		
    		
    		drawMatrix.setTranslate(-(float)snapshot.getWidth()/2f,-(float)snapshot.getHeight()/2f);
			drawMatrix.postScale(scaleX,scaleY);

			drawMatrix.postRotate(activity.getCameraPreview().getCameraOrientation());
			drawMatrix.postTranslate(c.getWidth()/2f,c.getHeight()/2f);
			
    		
			c.drawBitmap(snapshot, drawMatrix,snapshotPaint);
    		
    	}
    	else
    	{
    		// With no snapshot yet, paint opaque black so no stale content shows.
    		c.drawARGB(255, 0, 0, 0);
    	}
	}

	public void onStop()
	{
		
	}

	/**
	 * At 90 or 270 degrees the frame appears rotated, so its height is matched to the view width
	 * and its width to the view height. The larger ratio is used for both axes, so the image
	 * covers the view and the overflow is cropped. For example, a 640x480 frame at 90 degrees in a
	 * 1080x1920 view gives 1080/480=2.25 and 1920/640=3.0, so both axes become 3.0.
	 */
	public void setSnapshot(Bitmap bmp)
	{
		if(activity.getCameraPreview().getCameraOrientation()!=90&&activity.getCameraPreview().getCameraOrientation()!=270){
			scaleX = (float)getWidth()/(float)bmp.getWidth();
			scaleY = (float)getHeight()/(float)bmp.getHeight();
		}else{
			scaleX = (float)getWidth()/(float)bmp.getHeight();
			scaleY = (float)getHeight()/(float)bmp.getWidth();
		}
		
		
		if (scaleX > scaleY)
		{
			scaleY = scaleX;
		}
		else
		{
			if (scaleX < scaleY) scaleX = scaleY;
		}

		// Front-facing frames are mirrored by negating the axis that runs horizontally on screen
		// after rotation: the bitmap's Y axis at 90 or 270 degrees, its X axis otherwise.
		if(activity.getCameraPreview().isFrontFacing()) {
			if(activity.getCameraPreview().getCameraOrientation()==90||activity.getCameraPreview().getCameraOrientation()==270) 
				scaleY *= -1;
			else scaleX *= -1;
		}


		snapshot = bmp;
	}


	/**
	 * Keeps one centred Toast, so a new message replaces the current one instead of stacking; only
	 * the first call creates it.
	 */
	public void showToast(String text, int duration){

		 if (toast != null) {
             toast.setText(text);
             toast.setDuration(duration);
             toast.show();
         } else {
         	toast = Toast.makeText(activity, text, duration);
         	toast.setGravity(Gravity.CENTER, 0, 0);
             toast.show();
         }
	}

	/**
	 * Marks the gallery as non-empty so its icon turns fully opaque without a folder rescan.
	 */
	public void onCapture()
	{

		SoundPlayer.play(R.raw.shutter, 1, 1);
		storageHasImages=true;	
		shutterAlpha = 1;
	}

	public void onResume()
	{
		
	}
	
	/**
	 * The flag is reset first, so any failure leaves the gallery treated as empty. That includes
	 * listFiles returning null for a missing or unreadable folder, which throws here and is
	 * caught.
	 */
	void checkGalleryFiles(){
		storageHasImages=false;
    	try{
    		
    		File galleryFolder=new File(Environment.getExternalStorageDirectory().toString()+"/NightVisionCamera/");
    		if(galleryFolder.listFiles().length>0) storageHasImages=true;
    		
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Sets the ring fully opaque for onDraw to fade: green on success, red on failure.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		SoundPlayer.play(R.raw.beep, 1, 0.2f);
		focusRingAlpha = 1;
		focused = success;
	}
	
	@Override
	public void onDraw(Canvas c)
	{
		long now = System.currentTimeMillis();
		double currentTime = System.currentTimeMillis() / 1000.0D;
		// Seconds since the previous frame; it is forced to 0 on the very first frame so the fades
		// don't jump.
		double delta = currentTime - lastFrameTime;
		if (lastFrameTime == 0) delta = 0;

		// soundVolume decays by 2 per second down to a floor of 0.1 and is passed to SoundPlayer
		// on every frame.
		soundVolume = (float)Math.max(soundVolume - (2 * delta), 0.1f);
		SoundPlayer.setMasterVolume(soundVolume);

		lastFrameTime = currentTime;

		float width = getWidth();
		float height = getHeight();

		// Each frame adds at most 0.1 s, so a 2 s stall advances elapsed by only 0.1.
		elapsed += Math.min(delta, 0.1f);
		
		drawSnapshot(c,false);

		// While focusing is in progress, the box is drawn grey at half alpha and does not fade.
		// Once a result arrives, it fades at 2 per second and vanishes half a second after
		// onAutoFocus.
		if ((focusRingAlpha > 0) || (activity.getCameraPreview().isFocusing()))
		{
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			if (!focused) paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setAlpha((int)Math.max(255 * focusRingAlpha, 0));

			if (activity.getCameraPreview().isFocusing())
			{
				paint.setColor(Color.GRAY);
				paint.setAlpha(128);
			}
			else
			{			
				focusRingAlpha -= 2 * delta;
			}

			// A 60x60 px square centred on the view.
			int scale = 30;
			int centerX = (int)width / 2;
			int centerY = (int)height / 2;
			Rect rect = new Rect(centerX - scale, centerY - scale, centerX + scale, centerY + scale);
			c.drawRect(rect, paint);
		}

	
		
		// The gallery icon is drawn at half alpha when no saved images are known.
		iconPaint.setAlpha(255);
		if(!storageHasImages) iconPaint.setAlpha(128);
		
		iconPaint.setAlpha(255);
		if(!storageHasImages) iconPaint.setAlpha(128);
		
		// While the activity reports saving, the bottom row sits higher by a dpi-based gap of
		// densityDpi*6/17 px (169 at 480 dpi, using integer division). Otherwise it sits 10 px
		// above the bottom edge.
		int buttonTop=c.getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-6*metrics.densityDpi/17;
		// Horizontal step between bottom-row buttons: the gallery icon's scaled width plus 10 px.
		// All buttons are sized from the gallery icon.
		int buttonWidth=IconBitmaps.galleryIcon.getScaledWidth(metrics)+10;
		
		if(!activity.isSaving()) buttonTop=(int)getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-10;
		
		if(activity.getCameraPreview().isZoomSupported()){	
			
			hudPaint.setStrokeWidth(3*metrics.scaledDensity);
			hudPaint.setAlpha(192);
			
			// The track runs from y=110 down to 50 px above the saving-mode row position. A zoom
			// of 1 puts the handle at the top and 0 at the bottom; for a track from 110 to 910 at
			// zoom 0.25, the handle sits at 110+800*0.75=710.
			int zoomTrackTop=110;
			int zoomTrackBottom=c.getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-50-6*metrics.densityDpi/17;
			int zoomTop=(int)((zoomTrackTop)+(zoomTrackBottom-zoomTrackTop)*(1-(activity.getCameraPreview().getZoomLevel())));
			
			hudPaint.setColor(Color.WHITE);
			hudPaint.setAlpha(64);
			srcRect.set(15,zoomTrackTop-5,45,zoomTrackBottom+5);
			c.drawRect(srcRect,hudPaint);
			

			hudPaint.setColor(Color.BLACK);
			hudPaint.setAlpha(192);
			c.drawLine(30,zoomTrackTop,30,zoomTrackBottom,hudPaint);
			c.drawLine(20,zoomTrackTop,40,zoomTrackTop,hudPaint);
			c.drawLine(20,zoomTrackBottom,40,zoomTrackBottom,hudPaint);
			

			srcRect.set(22,zoomTop-3,38,zoomTop+3);
			c.drawRect(srcRect,hudPaint);
			hudPaint.setColor(Color.WHITE);
			hudPaint.setAlpha(192);
			c.drawLine(24,zoomTop,36,zoomTop,hudPaint);
			
			drawIcon(c, IconBitmaps.zoomInIcon, 15, zoomTrackTop-40);
			drawIcon(c, IconBitmaps.zoomOutIcon, 15, zoomTrackBottom+8);	
			
			
			// The label box and text fade together; the box alpha is half the text alpha, so the
			// box is never more than half opaque.
			if(zoomHintAlpha>0){
				hudPaint.setFilterBitmap(true);
				hudPaint.setAntiAlias(true);
				
				hudPaint.setColor(Color.BLACK);
				hudPaint.setAlpha((int)(zoomHintAlpha*128));
				srcRect.set(70,zoomTop-15,170,zoomTop+15);
				c.drawRect(srcRect,hudPaint);
				
				hudPaint.setColor(Color.WHITE);
				hudPaint.setAlpha((int)(zoomHintAlpha*255));
				hudPaint.setTextSize(18);
				hudPaint.setTextAlign(Paint.Align.CENTER);
				c.drawText("Zoom "+((int)((activity.getCameraPreview().getZoomLevel())*100))+"%",120,zoomTop+6, hudPaint);
							
				// Fading starts only once ACTION_UP sets zoomHintFading again, so the label stays
				// while a finger is on the track.
				if(zoomHintFading) zoomHintAlpha-=delta;
				
				hudPaint.setFilterBitmap(false);
				hudPaint.setAntiAlias(false);
			}
		
		}
		
		hudPaint.setStrokeWidth(3*metrics.scaledDensity);
		hudPaint.setAlpha(192);
		
		// The sensitivity track mirrors the zoom track, 30 px in from the right edge with the same
		// vertical extent. Its handle position comes from activity.gain, with 1 at the top.
		int sensitivityTrackLeft=c.getWidth()-30;
		int sensitivityTrackTop=110;
		int sensitivityTrackBottom=c.getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-50-6*metrics.densityDpi/17;
		
		hudPaint.setColor(Color.WHITE);
		hudPaint.setAlpha(64);
		srcRect.set(sensitivityTrackLeft-15,sensitivityTrackTop-5,sensitivityTrackLeft+15,sensitivityTrackBottom+5);
		c.drawRect(srcRect,hudPaint);

		hudPaint.setColor(Color.BLACK);
		hudPaint.setAlpha(192);
		
		c.drawLine(sensitivityTrackLeft,sensitivityTrackTop,sensitivityTrackLeft,sensitivityTrackBottom,hudPaint);
		c.drawLine(sensitivityTrackLeft-10,sensitivityTrackTop,sensitivityTrackLeft+10,sensitivityTrackTop,hudPaint);
		c.drawLine(sensitivityTrackLeft-10,sensitivityTrackBottom,sensitivityTrackLeft+10,sensitivityTrackBottom,hudPaint);
		
		int sensitivityTop=(int)(sensitivityTrackTop+(sensitivityTrackBottom-sensitivityTrackTop)*(1-activity.gain));
		
		srcRect.set(sensitivityTrackLeft-8,sensitivityTop-3,sensitivityTrackLeft+8,sensitivityTop+3);
		c.drawRect(srcRect,hudPaint);
		hudPaint.setColor(Color.WHITE);
		hudPaint.setAlpha(192);
		c.drawLine(sensitivityTrackLeft-6,sensitivityTop,sensitivityTrackLeft+6,sensitivityTop,hudPaint);
		
		drawIcon(c, IconBitmaps.sensitivityMoreIcon, sensitivityTrackLeft-15, sensitivityTrackTop-40);
		drawIcon(c, IconBitmaps.sensitivityLessIcon, sensitivityTrackLeft-15, sensitivityTrackBottom+8);
		
		if(sensitivityHintAlpha>0){
			hudPaint.setFilterBitmap(true);
			hudPaint.setAntiAlias(true);
			
			hudPaint.setColor(Color.BLACK);
			hudPaint.setAlpha((int)(sensitivityHintAlpha*128));
			srcRect.set(sensitivityTrackLeft-40,sensitivityTop-15,sensitivityTrackLeft-160,sensitivityTop+15);
			c.drawRect(srcRect,hudPaint);
			
			hudPaint.setColor(Color.WHITE);
			hudPaint.setAlpha((int)(sensitivityHintAlpha*255));
			hudPaint.setTextSize(18);
			hudPaint.setTextAlign(Paint.Align.CENTER);
			// Gain is shown as a truncated percent, so 0.456 shows 45.
			c.drawText("Sensitivity "+((int)((activity.gain)*100)),sensitivityTrackLeft-100,sensitivityTop+6, hudPaint);
						
			if(sensitivityFading) sensitivityHintAlpha-=delta;
			
			hudPaint.setFilterBitmap(false);
			hudPaint.setAntiAlias(false);
		}
		
		// Buttons are laid out left to right from x=10: gallery; then flash, only if supported;
		// then camera switch, only with more than one camera. Each advances by buttonWidth, and
		// onTouch walks the same sequence to find hit areas.
		c.drawBitmap(IconBitmaps.galleryIcon, 10, buttonTop, iconPaint);
		
		int iconLeft=buttonWidth+10;
		iconPaint.setAlpha(255);
		if(activity.getCameraPreview().isFlashSupported()){
			if(flashOn) c.drawBitmap(IconBitmaps.flashOnIcon, iconLeft, buttonTop, iconPaint);
			else c.drawBitmap(IconBitmaps.flashOffIcon, iconLeft, buttonTop, iconPaint);
			iconLeft+=buttonWidth;
		}else{
			// Clearing the state here means the icon shows off if a later camera supports flash.
			flashOn=false;
		}
		if(activity.getCameraPreview().getCameraCount()>1){
			c.drawBitmap(IconBitmaps.switchCameraIcon, iconLeft, buttonTop, iconPaint);
			iconLeft+=buttonWidth;
		}

		// The save button is pinned to the right edge.
		int saveLeft=c.getWidth()-10-buttonWidth;
		c.drawBitmap(IconBitmaps.saveIcon, saveLeft, buttonTop, iconPaint);
		
		// While saving, two extra icons are drawn at natural size in the top corners, 10 px in
		// from the edges; onTouch tests these corners with a 20 px margin.
		if(activity.isSaving()){
			srcRect.set(0, 0,IconBitmaps.moreAppsIcon.getWidth(),IconBitmaps.moreAppsIcon.getHeight());
			destRect.set(c.getWidth()-10-IconBitmaps.moreAppsIcon.getWidth(), 10,c.getWidth()-10, 10+IconBitmaps.moreAppsIcon.getHeight());
			c.drawBitmap(IconBitmaps.moreAppsIcon, srcRect, destRect, this.iconPaint);
			
			srcRect.set(0, 0,IconBitmaps.shareAppIcon.getWidth(),IconBitmaps.shareAppIcon.getHeight());
			destRect.set(10, 10,10+IconBitmaps.shareAppIcon.getWidth(), 10+IconBitmaps.shareAppIcon.getHeight());
			c.drawBitmap(IconBitmaps.adFreeIcon, srcRect, destRect, this.iconPaint);
		}

		super.onDraw(c);
		
		lastDrawMillis = System.currentTimeMillis();
	}

	/**
	 * Sliders respond to DOWN and MOVE, buttons to any pointer-down, and hint fading resumes on
	 * UP. Returns true for every pointer-down except when the gallery button finds the folder
	 * empty; all other actions return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event){
        boolean handled=false;
        
        // On release, both labels start fading from their current alpha.
        if(event.getAction()==MotionEvent.ACTION_UP) {
        	
        	zoomHintFading=true;
        	sensitivityFading=true;
        	
        	
        }
        
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)){
	        
        	if (activity.getCameraPreview().isZoomSupported())
	        {		
	        	int zoomTrackTop=110;
    			int zoomTrackBottom=getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-50-6*metrics.densityDpi/17;
    			
    			// A touch left of x=70 and within the track's height plus a margin sets the zoom.
    			// The y position is clamped to the track and inverted so that the top means 1;
    			// with a track from 110 to 910, y=310 gives 1-200/800=0.75.
    			if ((event.getX() < 70) &&(event.getY() > 100) && (event.getY() < zoomTrackBottom+10)){
    				
    				float value =  (1.0f-Math.min(Math.max(((int)event.getY()-zoomTrackTop)/(float)(zoomTrackBottom-zoomTrackTop),0),1));
    				if(event.getAction()==MotionEvent.ACTION_MOVE) activity.getCameraPreview().setZoom(value,false);
    				else activity.getCameraPreview().setZoom(value,true);
    				
    				if(System.currentTimeMillis()-lastDrawMillis>150) postInvalidate();
    				
    				zoomHintAlpha=1;
    				zoomHintFading=false;
    				
    			}
	        }
        	
        	int sensitivityTrackLeft=getWidth()-30;
        	int sensitivityTrackTop=110;
			int sensitivityTrackBottom=getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-50-6*metrics.densityDpi/17;
			
			// Same mapping for the sensitivity track, which is hit within 40 px of its line. The
			// result is written straight into activity.gain, which onDraw reads to place the
			// handle.
			if ((event.getX() > sensitivityTrackLeft-40) &&(event.getY() > 100) && (event.getY() < sensitivityTrackBottom+10)){
				float value =  (1.0f-Math.min(Math.max(((int)event.getY()-sensitivityTrackTop)/(float)(sensitivityTrackBottom-sensitivityTrackTop),0),1));
				activity.gain=value;	
				
				if(System.currentTimeMillis()-lastDrawMillis>150) postInvalidate();
				
				sensitivityHintAlpha=1;
				sensitivityFading=false;
			}
			
			
        }
        
    	
        // ACTION_POINTER_2_DOWN is a pointer-down event for pointer index 1, so taps made by a
        // second finger also count.
        if (event.getAction() == MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_POINTER_DOWN||
        		event.getAction()==MotionEvent.ACTION_POINTER_1_DOWN||event.getAction()==MotionEvent.ACTION_POINTER_2_DOWN){        	
        	// Hit testing uses the second pointer's coordinates when more than one finger is down,
        	// so a second-finger tap lands on the button it touched.
        	int drawX = (int)event.getX();
        	int drawY = (int)event.getY();
        	if(event.getPointerCount()>1){
        		drawX=(int)event.getX(1);
        		drawY=(int)event.getY(1);
        	}
        	
        	// more apps button clicked
        	if(activity.isSaving()&&drawX>getWidth()-IconBitmaps.moreAppsIcon.getWidth()-20&&drawY<IconBitmaps.moreAppsIcon.getHeight()+20){
        		// Hands the search URI to whichever app handles that scheme via ACTION_VIEW.
        		Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse("market://search?q=pub:Talrira"));
            	activity.startActivity(intent);
        	}
        	
        	// ad-free button clicked
        	if(activity.isSaving()&&drawX<IconBitmaps.shareAppIcon.getWidth()+20&&drawY<IconBitmaps.shareAppIcon.getHeight()+20){
        	  // This branch and the else branch exclude each other, so a tap in this corner never
        	  // reaches the bottom-row buttons.
        	  activity.onImageSaved("Thank you for considering the ad-free version.");
        	  
        	  handled=true;
        	    
        	    
        	
        	}else{
	        	// Hit boxes are the icon bounds from the same layout as onDraw, widened by 10 px
	        	// on each side.
	        	int left=10;
	        	int top= getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics)-6*metrics.densityDpi/17;
	        	int buttonWidth=IconBitmaps.galleryIcon.getScaledWidth(metrics)+10;
	        	if(!activity.isSaving()) top=(int)getHeight()-IconBitmaps.galleryIcon.getScaledHeight(metrics);
	        	
	        	// gallery button clicked
	        	if((storageHasImages)&&(drawX>left)&&(drawY>top-10)&&(drawX<IconBitmaps.galleryIcon.getScaledWidth(metrics)+30)&&(drawY<top+10+IconBitmaps.galleryIcon.getScaledHeight(metrics))){
	        		// Rescans before opening, since files may have been removed; if the folder is
	        		// now empty, the tap returns false without launching anything.
	        		checkGalleryFiles();
					if(!storageHasImages) return handled;
				
					File galleryFolder=new File(Environment.getExternalStorageDirectory().toString()+"/NightVisionCamera/");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// Opens the first entry returned by listFiles as an image; listFiles gives no
					// defined order, so which file this is may vary.
					intent.setDataAndType(Uri.parse("file://"+galleryFolder.listFiles()[0].getAbsolutePath()), "image/*");
					activity.startActivityForResult(intent, 0);
				
	        	}
	        	
	        	left+=buttonWidth+10;
	        	
	        	// flash button clicked
	        	if(activity.getCameraPreview().isFlashSupported()){
		        	if((drawX>left-10)&&(drawY>top-10)&&(drawX<left+10+IconBitmaps.galleryIcon.getScaledWidth(metrics))&&(drawY<top+10+IconBitmaps.galleryIcon.getScaledHeight(metrics))){
		        		// Toggles between torch and off; flashOn flips only when setFlashMode
		        		// reports success, so the icon follows the real state.
		        		if(activity.getCameraPreview().setFlashMode(flashOn?"off":"torch")){
			        		flashOn=!flashOn;
		        		}else{
		        			Toast.makeText(activity, "Error: Unable to control flash", Toast.LENGTH_SHORT).show();
		        		}
		        	}
		        	
		        	left+=buttonWidth;
	        	}
	        	
	        	// camera switch button clicked
	        	if((activity.getCameraPreview().getCameraCount()>1)){
		        	// Nothing happens while the switching flag is set; the switch result decides
		        	// which toast appears.
		        	if(!switching&&(drawX>left-10)&&(drawY>top-10)&&(drawX<left+10+IconBitmaps.galleryIcon.getScaledWidth(metrics))&&(drawY<top+10+IconBitmaps.galleryIcon.getScaledHeight(metrics))){
			        	if(activity.getCameraPreview().switchCamera()){
			        		showToast("Camera switched", Toast.LENGTH_SHORT);
			        	}else{
			        		showToast("Unable to switch camera, device has only one camera.", Toast.LENGTH_SHORT);
			        	}
		        	}
		        	
					
					left+=buttonWidth;
	        	}
	        	
	        	// save button clicked
	        	left=getWidth()-10-buttonWidth;
	        	// A save renders only the snapshot, without the overlay, at view size with
	        	// filtering on. The bitmap is recycled right after saveBitmap, so saveBitmap must
	        	// be finished with the pixels before it returns.
	        	if((drawX>left-10)&&(drawY>top-10)&&(drawX<left+10+IconBitmaps.galleryIcon.getScaledWidth(metrics))&&(drawY<top+10+IconBitmaps.galleryIcon.getScaledHeight(metrics))){
					
					Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
	    			Canvas c = new Canvas(bmp);
	    			drawSnapshot(c, true);
				    boolean saved=activity.saveBitmap(bmp);
	    			bmp.recycle();
	    			
	    			if(saved) showToast("Image saved", Toast.LENGTH_SHORT);
				}
	
	        	
	        	handled=true;
        	}
        }
        
        // Gesture flags are cleared when the last finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
        	dragging = false;
        	multiTouch = false;
        }
		
		return handled;
	}
}
