/*
 * Covers the rules that the jobs rest on: how the preview size is chosen, snapshot scaling and
 * mirroring, and tilt from gravity under each display rotation. It also covers unloaded sounds,
 * decoder arithmetic, the single-core and multi-core decode paths and when the zoom slider exists.
 * The failures of saving, of flash control and of purchase confirmation are tested too. Each test
 * reuses the app that RunningApp starts, along with its touch and draw helpers.
 */
package com.talrira.nightvisioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;

import com.samsung.ui.r;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends RunningApp {

	@Test
	public void previewSizeMatchesTheAspectRatioElseTheClosestHeight() {
		// The 320x470 portrait surface asks for 470x320: a ratio of 1.47 and a height of 320.
		parameters().set("preview-size-values", "400x320,352x240,960x640");
		// 352x240 has ratio 1.467, the nearest to 1.47, and wins over 960x640 at 1.5 and 400x320
		// at 1.25.
		sizeSurface();
		assertEquals(352, preview.getPreviewWidth());
		parameters().set("preview-size-values", "320x240,400x300,640x480");
		// All three sizes here are 1.33, so none matches the ratio and the height closest to 320
		// wins: 300 is off by 20, while 240 and 480 are off by 80 and 160.
		sizeSurface();
		assertEquals(400, preview.getPreviewWidth());
	}

	@Test
	public void snapshotFillsTheViewAndTheFrontCameraIsMirrored() {
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		overlay.setSnapshot(frame);
		assertEquals(470 / 320f, overlay.scaleX, 1e-4f);
		assertEquals(470 / 320f, overlay.scaleY, 1e-4f);
		preview.switchCamera();
		overlay.setSnapshot(frame);
		assertEquals(470 / 320f, overlay.scaleX, 1e-4f);
		assertEquals(-470 / 320f, overlay.scaleY, 1e-4f);
	}

	@Test
	public void tiltIsTheSidewaysGravityUnderEachDisplayRotation() {
		// Each row holds a rotation, x and y gravity, and the expected angle. Under ROTATION_0, x
		// of 4.4 still reads 0, while 4.6 reads -90 and -4.6 reads 90. The other rotations take
		// the sideways gravity from another axis or sign, and the last row sets the static angle
		// back to 0.
		OrientationSensor sensor = new OrientationSensor(activity);
		float[][] cases = {
				{Surface.ROTATION_0, 4.4f, 0, 0}, {Surface.ROTATION_0, 4.6f, 0, -90}, {Surface.ROTATION_0, -4.6f, 0, 90},
				{Surface.ROTATION_90, 9, 0, 0}, {Surface.ROTATION_90, 0, -9, -90},
				{Surface.ROTATION_180, -9, 0, -90},
				{Surface.ROTATION_270, 0, 9, -90}, {Surface.ROTATION_0, 0, 0, 0}};
		for (float[] c : cases) {
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation((int) c[0]);
			sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] {c[1], c[2], 0}).build());
			assertEquals((int) c[3], OrientationSensor.getTiltAngle());
		}
	}

	@Test
	public void aSoundThatWasNeverLoadedPlaysNothing() {
		// Without notifyResourceLoaded, play must not reach the SoundPool.
		SoundPlayer.init(activity);
		SoundPlayer.play(com.woo.nightvisoncamera.R.raw.shutter, 1, 1);
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(com.woo.nightvisoncamera.R.raw.shutter));
	}

	@Test
	public void decoderScalesLuminanceByLevelIntoCappedGreen() {
		// At level 128, 0 stays 0 and 100 * 128 >> 6 = 200. 200 gives 400 and 255 gives 510, and
		// both are capped at 255. Only the first four bytes, the 2x2 luminance plane, are read;
		// the two 90s are chroma.
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		byte[] nv21 = {0, 100, (byte) 200, (byte) 255, 90, 90};
		NativeYUVDecoder.decodeYUV(bitmap, nv21, 2, 2, 128);
		assertEquals(Color.rgb(0, 0, 0), bitmap.getPixel(0, 0));
		assertEquals(Color.rgb(0, 200, 0), bitmap.getPixel(1, 0));
		assertEquals(Color.rgb(0, 255, 0), bitmap.getPixel(0, 1));
		assertEquals(Color.rgb(0, 255, 0), bitmap.getPixel(1, 1));
	}

	@Test
	public void oneCoreDecodesAtOnceAtTheSensitivityLevel() {
		// On the single-core path the frame is decoded within the callback, so the snapshot is
		// ready without awaitDecoding. At gain 0, 200 becoming 25 matches level 8 in decodeYUV:
		// 1600 >> 6 = 25, while level 9 gives 28.
		CameraActivity.multiCore = false;
		try {
			activity.gain = 0;
			byte[] nv21 = new byte[320 * 240 * 3 / 2];
			java.util.Arrays.fill(nv21, 0, 320 * 240, (byte) 200);
			shadowOf(preview.camera).invokePreviewCallback(nv21);
			assertEquals(Color.rgb(0, 25, 0), overlay.snapshot.getPixel(0, 0));
		} finally {
			// multiCore is static, so it is put back to what the processor count gives even when
			// an assertion fails.
			CameraActivity.multiCore = NativeYUVDecoder.getNumberOfProcessors() > 1;
		}
	}

	@Test
	public void decodingRunsOneFrameKeepsOneWaitingAndDropsTheRest() throws Exception {
		// Of four frames at once, the first is decoded, the second waits and the last two are
		// dropped. After waiting, the waiting frame has also been decoded, making two.
		CameraActivity.multiCore = true;
		for (int i = 0; i < 4; i++) {
			shadowOf(preview.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		}
		assertEquals(1, activity.decodeTasks.size());
		assertEquals(1, activity.pendingFrames.size());
		assertEquals(2, activity.droppedFrames);
		awaitDecoding();
		assertTrue(activity.pendingFrames.isEmpty());
		assertEquals(2, activity.frameCount);
	}

	@Test
	public void zoomSliderIsOnlyThereWhenTheCameraZooms() {
		// When the camera reports no zoom, a touch where the zoom slider would be changes nothing,
		// and the slider's color is not drawn at (18, 85).
		r.set(PAID);
		parameters().set("zoom-supported", "false");
		touch(MotionEvent.ACTION_DOWN, 30, sliderY(1));
		assertEquals(0, parameters().getZoom());
		assertTrue(draw().getPixel(18, 85) != Color.rgb(0x37, 0x47, 0x4f));
	}

	@Test
	public void failedSaveSaysSo() throws Exception {
		r.set(PAID);
		// A plain file in place of the folder makes saving fail, so only the failure message may
		// be toasted.
		new File(Environment.getExternalStorageDirectory(), "NightVisionCamera").createNewFile();
		tap(overlay.getWidth() - 52, buttonsY());
		assertEquals("Unable to save image", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowToast.showedToast("Image saved"));
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void flashRefusedByTheCameraStaysOffAndSaysSo() {
		// Under RefusingCamera every setParameters throws, so the flash tap must report an error
		// and the button keep its off color.
		r.set(PAID);
		tap(116, buttonsY());
		assertEquals("Error: Unable to control flash", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.rgb(0x42, 0x42, 0x42), draw().getPixel(87, buttonsY()));
	}

	/** A camera that refuses every change of its parameters. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera {
		/**
		 * Replaces Camera.setParameters in tests that run with this shadow.
		 */
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			throw new RuntimeException("setParameters failed");
		}
	}

	@Test
	public void unconfirmedPurchaseShowsItsOwnDialog() {
		// Status 3 shows its own dialog and, like status 1, keeps the touch from changing gain.
		r.set(3);
		touch(MotionEvent.ACTION_DOWN, overlay.getWidth() - 30, sliderY(1));
		assertEquals("The purchase could not be confirmed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0.5f, activity.gain, 0f);
	}
}
