/*
 * Runs a full-screen portrait night-vision preview. CameraPreview feeds raw frames to
 * onPreviewFrame, which turns each one into a bitmap with NativeYUVDecoder and hands it to the
 * overlay view to draw. With more than one processor, decoding runs in DecodeTask off the
 * callback, with one task in flight and one frame queued; later frames are counted as dropped.
 * With one processor, it decodes inline into a reused bitmap. onResume starts the decoder, sensor
 * and wake lock, and onPause undoes them and cancels the decode tasks. saveBitmap writes a rotated
 * JPEG and registers it with the media store.
 */
package com.talrira.nightvisioncamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class CameraActivity extends BaseActivity implements Camera.PictureCallback,
		Camera.PreviewCallback, OnMenuItemClickListener {

	private OrientationSensor orientationSensor;
	private CameraPreview cameraPreview;
	PowerManager.WakeLock wakeLock;
	protected CameraOverlayView cameraView;
	private IconBitmaps iconBitmaps;
	private boolean surfaceReady = false;
	private boolean running = false;
	/**
	 * Two decode targets chosen by bufferIndex. After each finished multi-core decode, DecodeTask
	 * flips the index, so the view keeps showing one bitmap while the next frame is written into
	 * the other. The inline path leaves the index unchanged.
	 */
	Bitmap frameBuffers[] = new Bitmap[2];
	int bufferIndex = 0;
	int[] pixels = null;
	int threshold = 128;
	/**
	 * Sets the decoder's last argument as (int)(8 + 220 * gain); at 0.5 that is 8 + 110 = 118.
	 */
	float gain = 0.5f;
	public long totalDecodeTime = 0;
	public long frameCount = 0;
	public boolean capturing = false;
	/**
	 * decodeTasks holds the running DecodeTasks, and pendingFrames holds at most one raw frame
	 * waiting for a decode slot.
	 */
	ArrayList decodeTasks = new ArrayList();
	ArrayList pendingFrames = new ArrayList();
	public int droppedFrames = 0;
	/**
	 * Static, so the values carry over to later instances of this activity.
	 */
	public static boolean multiCore = false;
	public static boolean paused = false;
	
	/**
	 * The task is recorded so onPreviewFrame can see a decode is running and onPause can cancel
	 * it. The task removes itself in onPostExecute.
	 */
	void decodeFrame(byte[] data) {
		DecodeTask grayTask = new DecodeTask(this, data, getCameraPreview()
				.getPreviewWidth(), getCameraPreview().getPreviewHeight());
		grayTask.execute();
		decodeTasks.add(grayTask);
	}

	/**
	 * DATE_ADDED and DATE_MODIFIED are stored in seconds (milliseconds / 1000), while DATE_TAKEN
	 * stays in milliseconds.
	 */
	Uri insertImage(String path, String name, String description,
			long dateTaken, int rotation, Location loc) {

		// Describe the image for the media store
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, name);
		values.put(Images.Media.DISPLAY_NAME, name);
		values.put(Images.Media.DESCRIPTION, description);
		values.put(Images.Media.DATE_ADDED, dateTaken / 1000);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.DATE_MODIFIED, dateTaken / 1000);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.ORIENTATION, rotation);
		File file = new File(path);
		File parent = file.getParentFile();
		String filepath = parent.toString().toLowerCase();
		String filename = parent.getName().toLowerCase();
		// The bucket id is the hash of the lower-cased parent path, and the bucket name is the
		// lower-cased folder name.
		values.put(Images.ImageColumns.BUCKET_ID, filepath.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, filename);
		// Reads the size on disk, so the file must already be written and closed; saveBitmap calls
		// this only after closing its stream.
		values.put(Images.Media.SIZE, file.length());
		if (loc != null) {
			values.put(Images.Media.LATITUDE, loc.getLatitude());
			values.put(Images.Media.LONGITUDE, loc.getLongitude());
		}
		values.put(Images.Media.DATA, path);
		ContentResolver cr = getContentResolver();
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public CameraPreview getCameraPreview() {
		return cameraPreview;
	}

	public void onImageSaved(String filepath) {
	}

	/**
	 * On success, the passed bitmap is recycled: directly when there is no tilt, or after its
	 * rotated copy is made. Callers must not use it afterwards. Any exception closes the stream,
	 * shows a toast and returns false.
	 */
	public boolean saveBitmap(final Bitmap bmp) {
		FileOutputStream fos = null;
		try {
			
			cameraView.onCapture();
			/*
			 * Find the NightVisionCamera photo folder, and create it if it
			 * doesnt exist.
			 */
			File nightVisionCameraFolder = new File(Environment
					.getExternalStorageDirectory().toString()
					+ "/NightVisionCamera");
			nightVisionCameraFolder.mkdirs();

			// The current millisecond time keeps file names distinct unless two saves fall in the
			// same millisecond.
			final String imagepath = "NightVisionCamera_"
					+ System.currentTimeMillis() + ".jpg";

			File file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/NightVisionCamera/"
					+ imagepath);
			fos = new FileOutputStream(file);

			/* Handle Rotation */
			Bitmap tmpbitmap = null;
			// The tilt is -90, 0 or 90. A non-zero value rotates a filtered copy and recycles the
			// original.
			if(OrientationSensor.getTiltAngle() != 0){
				Matrix mat = new Matrix();
				mat.setRotate(OrientationSensor.getTiltAngle());
				
				tmpbitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), mat, true);
				bmp.recycle();
			} else {
				tmpbitmap = bmp;
			}
			
			// Full JPEG quality; the bitmap is recycled right after writing.
			tmpbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			tmpbitmap.recycle();
			// Flushing and closing before insertImage lets the media store entry record the
			// complete file size.
			fos.flush();
			fos.close();
			// Insert the image into the gallery
			Uri newuri = insertImage(file.getAbsolutePath(),
					"NightVisionCamera.jpg",
					"Image shot with Night Vision Camera",
					System.currentTimeMillis(), 0, null);
			System.out.println("NightVisionCamera: Saved with URI: "
					+ newuri);
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			if (fos != null) try { fos.close(); } catch (Exception e) {}
			Toast toast = Toast.makeText(this, "Unable to save image",
					Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
	}

	public CameraOverlayView getCameraView() {
		return cameraView;
	}

	public boolean isSaving() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned result, whatever its request or result code, triggers a fresh check of the
		// gallery files.
		cameraView.checkGalleryFiles();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Camera Initialization */
		if (NativeYUVDecoder.getNumberOfProcessors() > 1) {
			// Set only here and never cleared in this class; being static, it stays true for later
			// instances.
			multiCore = true;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		frameBuffers = new Bitmap[2];
		frameBuffers[0] = frameBuffers[1] = null;
 		setVolumeControlStream(AudioManager.STREAM_MUSIC);
 		PowerManager pm = (PowerManager)getSystemService( POWER_SERVICE );
		// Keeps the screen bright while held. It is acquired in onResume and released in onPause.
		this.wakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName() );
		// Android requires this before any content view is set, which happens a few steps later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		getWindow().setFormat(PixelFormat.RGBA_8888);
		iconBitmaps = new IconBitmaps(this);
		
		/* Sound and camera view init */
 		SoundPlayer.getInstance();
		SoundPlayer.init(this);
		SoundPlayer.loadDefaultSounds();
 		// The activity is both the picture and the preview callback, so raw frames arrive in
 		// onPreviewFrame.
 		cameraPreview = new CameraPreview(this, this, this);
 		setContentView(cameraPreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The overlay is stacked over the preview surface. It receives decoded snapshots and,
		// next, autofocus results.
		cameraView = new DialogCameraView(this);
		addContentView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		cameraPreview.autoFocusCallback = cameraView;
		orientationSensor = new OrientationSensor(this);

		SoundPlayer.stopSounds();
	}

	@Override
	public void onDestroy() {
		// Frees the native decoder state, which onPause also frees, and releases the sound player.
		NativeYUVDecoder.cleanup();
		SoundPlayer.release();
		super.onDestroy();
	}

	public boolean onMenuItemClick(MenuItem menuItem) {
		return false;
	}

	/**
	 * paused is set first so frames that arrive during teardown are ignored by onPreviewFrame.
	 */
	@Override
	public void onPause() {
		paused = true;
		cameraPreview.stopPreview();
		orientationSensor.unregister();
		wakeLock.release();
		cameraView.onStop();
		SoundPlayer.pauseSounds();
		super.onPause();
		running = false;
		// A cancelled AsyncTask does not run onPostExecute, so the tasks never remove themselves;
		// the clear below empties the list instead.
		for (Iterator iterator = decodeTasks.iterator(); iterator.hasNext();) {
			DecodeTask decodetask = (DecodeTask) iterator.next();
			decodetask.cancel(true);
		}

		decodeTasks.clear();
		// Runs after the tasks are cancelled; onResume initializes the decoder again.
		NativeYUVDecoder.cleanup();
	}

	/* Jpeg picture callback */
	public void onPictureTaken(byte[] data, Camera camera) {
		// The JPEG data is ignored; this only restarts the preview, which also reapplies the
		// camera parameters.
		cameraPreview.startPreview(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Frames are skipped while paused or while the preview size is 0 by 0, the value left by a
	 * camera failure. In multi-core mode, if frames A, B and C arrive while A is decoding, B is
	 * queued and C only increments droppedFrames.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!paused && getCameraPreview() != null
				&& getCameraPreview().getPreviewWidth() != 0
				&& getCameraPreview().getPreviewHeight() != 0) {
			if(!previewStarted) {
				previewStarted = true;
			}
			// Asks for the camera's maximum exposure compensation on every frame.
			getCameraPreview().setExposure(1.0f);
			if (multiCore) {
				if (running) {
					if (decodeTasks.size() < 1) {
						decodeFrame(data);
					} else if (pendingFrames.size() < 1) {
						pendingFrames.add(data);
					} else
						droppedFrames++;
				}
			} else {
				long decodeStart = System.currentTimeMillis();
				// The bitmap is rebuilt only when it is missing or the preview size has changed.
				// The copy gives a mutable bitmap for the decoder to write into.
				if (frameBuffers[bufferIndex] == null
						|| frameBuffers[bufferIndex].getWidth() != getCameraPreview()
								.getPreviewWidth()
						|| frameBuffers[bufferIndex].getHeight() != getCameraPreview()
								.getPreviewHeight()) {
					if (frameBuffers[bufferIndex] != null) {
						frameBuffers[bufferIndex].recycle();
						frameBuffers[bufferIndex] = null;
					}
					frameBuffers[bufferIndex] = Bitmap.createBitmap(
							getCameraPreview().getPreviewWidth(),
							getCameraPreview().getPreviewHeight(),
							Bitmap.Config.ARGB_8888).copy(
							Bitmap.Config.ARGB_8888, true);
					frameBuffers[bufferIndex].setHasAlpha(false);
				}
				NativeYUVDecoder.decodeYUV(frameBuffers[bufferIndex], data,
						getCameraPreview().getPreviewWidth(),
						getCameraPreview().getPreviewHeight(),
						(int) (8 + 220 * gain));
				getCameraView().setSnapshot(frameBuffers[bufferIndex]);
				// Average decode time per frame is totalDecodeTime / frameCount.
				long decodeTime = System.currentTimeMillis() - decodeStart;
				totalDecodeTime += decodeTime;
				frameCount++;
				// postInvalidate can be called from any thread; it schedules a redraw of the
				// overlay.
				getCameraView().postInvalidate();
			}
		}
	}

	/**
	 * Set once the first usable preview frame arrives.
	 */
	boolean previewStarted = false;
	/**
	 * The decoder is initialized and running is set before paused is cleared, so no frame reaches
	 * the decoder uninitialized. The preview restarts last.
	 */
	@Override
	public void onResume() {
		NativeYUVDecoder.intialize();
		orientationSensor.register();
		running = true;
		wakeLock.acquire();
		cameraView.onResume();
		SoundPlayer.resumeSounds();
		super.onResume();
		paused = false;
		cameraPreview.resumePreview();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
