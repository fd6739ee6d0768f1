package com.talrira.nightvisioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: plays the host's part (cameras, the preview surface, camera frames) around the app
 * and writes what the overlay draws to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class)
				.create().start().resume().visible().get();
		CameraPreview preview = activity.getCameraPreview();
		preview.surfaceCreated(preview.getHolder());
		preview.camera.getParameters().set("zoom-supported", "true");
		preview.camera.getParameters().set("max-zoom", "30");
		preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());

		int width = preview.getPreviewWidth();
		int height = preview.getPreviewHeight();
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame[y * width + x] = (byte) (255 * x / width);
			}
		}
		for (int i = 0; i < 3; i++) {
			shadowOf(preview.camera).invokePreviewCallback(frame);
			while (!activity.decodeTasks.isEmpty()) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		CameraOverlayView overlay = activity.getCameraView();
		Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(screen));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}
}
