/*
 * Before each test, registers a back camera as 0 and a front camera as 1 and runs CameraActivity
 * through create, start, resume and visible. It then creates and sizes the preview surface with
 * zoom up to 30 enabled. The helpers feed the camera NV21 frames and wait for them to be decoded,
 * touch the overlay where its buttons and sliders are, and render the overlay into a bitmap for
 * pixel checks. After each test the purchase status goes back to 1.
 */
package com.talrira.nightvisioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.samsung.ui.r;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host would: a back and a front camera with zoom, CameraActivity through
 * its lifecycle, and the preview surface created and sized. Touches go to the overlay at the
 * places where it draws its controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RunningApp {
	/**
	 * The status r reports for a purchased app; tests pass it to r.set before pressing controls.
	 */
	static final int PAID = 0;

	ActivityController<CameraActivity> controller;
	CameraActivity activity;
	CameraPreview preview;
	CameraOverlayView overlay;

	@Before
	public void startApp() {
		// Cameras are registered before the activity is built, because it opens a camera as it
		// starts.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		controller = Robolectric.buildActivity(CameraActivity.class).create().start().resume().visible();
		activity = controller.get();
		preview = activity.getCameraPreview();
		overlay = activity.getCameraView();
		// The surface callbacks are called by hand. Zoom, max-zoom and scene mode are set on the
		// open camera's parameters before sizeSurface, so that surfaceChanged sees them.
		preview.surfaceCreated(preview.getHolder());
		Camera.Parameters parameters = preview.camera.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "30");
		parameters.set("scene-mode", "auto");
		sizeSurface();
	}

	@After
	public void unpay() {
		// r keeps its status in a static field, so this returns it to 1, not purchased, for the
		// next test.
		r.set(1);
	}

	void sizeSurface() {
		// Reports the surface at the preview view's own size. RulesTest shows this makes the app
		// choose a preview size from the current parameters.
		preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
	}

	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	Camera.Parameters parameters() {
		return preview.camera.getParameters();
	}

	static SoundPool soundPool() {
		// Reads SoundPlayer's private static soundPool by reflection.
		return ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
	}

	void soundsLoaded() {
		// Marks both sounds as loaded; without this, play does nothing.
		shadowOf(soundPool()).notifyResourceLoaded(com.woo.nightvisoncamera.R.raw.shutter, true);
		shadowOf(soundPool()).notifyResourceLoaded(com.woo.nightvisoncamera.R.raw.beep, true);
	}

	/** Hands the activity a frame of one luminance and waits for it to be decoded. */
	void frame(int luminance) throws InterruptedException {
		// NV21 holds width * height luminance bytes, then half as many chroma bytes. Only the
		// luminance is filled, which is all decodeYUV reads: for 320x240 that is 76800 of 115200
		// bytes.
		int size = preview.getPreviewWidth() * preview.getPreviewHeight();
		byte[] nv21 = new byte[size * 3 / 2];
		Arrays.fill(nv21, 0, size, (byte) luminance);
		shadowOf(preview.camera).invokePreviewCallback(nv21);
		awaitDecoding();
	}

	void awaitDecoding() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each round so that
		// work posted to the main thread runs. On timeout it returns quietly, leaving the test's
		// assertions to fail.
		for (int i = 0; i < 500 && !activity.decodeTasks.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	boolean touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		return overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	int buttonsY() {
		// The row of buttons sits 42 pixels above the overlay's bottom.
		return overlay.getHeight() - 42;
	}

	/** The y of a slider's knob at a value from 0 (bottom) to 1 (top). */
	int sliderY(float value) {
		// The knob runs from y = 110 at value 1 down to bottom at 0. For example, a height of 470
		// and densityDpi 160 give 6 * 160 / 17 = 56 in integer division and a bottom of 300. Value
		// 0.5 then lands at 300 - 190 * 0.5 = 205.
		int bottom = overlay.getHeight() - 64 - 50 - 6 * overlay.metrics.densityDpi / 17;
		return Math.round(bottom - (bottom - 110) * value);
	}

	Bitmap draw() {
		// Renders the overlay into a new bitmap of its size so that tests can read its pixels.
		Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(screen));
		return screen;
	}
}
