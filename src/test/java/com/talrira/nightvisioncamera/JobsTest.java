/*
 * Runs each user-facing job of the night-vision camera against the app that RunningApp starts: the
 * launch state, decoding frames into a green picture, the sensitivity and zoom sliders, the flash,
 * switch, save, gallery and autofocus controls, pausing and resuming, and the purchase gate.
 * Controls are reached by touching the overlay at fixed coordinates. Results are read back from
 * camera parameters, shadows of platform services and pixels of the overlay as draw renders it.
 * Tests that press controls first call r.set(PAID), because r otherwise reports the app as not
 * purchased; the last test covers that case.
 */
package com.talrira.nightvisioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.samsung.ui.r;
import com.woo.nightvisoncamera.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** One test for each job that the app offers, started the way the app starts. */
public class JobsTest extends RunningApp {

	@Test
	public void startOpensTheBackCameraUnderTheHud() {
		// At launch the app must lock portrait, go fullscreen, hold a wake lock and open camera 0,
		// registered as the back camera. It must also run a 320-wide preview in night scene mode
		// and put the overlay as the second child of the preview's parent.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(320, preview.getPreviewWidth());
		assertEquals("night", parameters().getSceneMode());
		assertSame(overlay, ((ViewGroup) preview.getParent()).getChildAt(1));
		// With compensation from -12 to 12, an exposure of 0.5 must give 6, which is half the
		// maximum, not 0, the middle of the range.
		parameters().set("min-exposure-compensation", "-12");
		parameters().set("max-exposure-compensation", "12");
		preview.setExposure(0.5f);
		assertEquals(6, parameters().getExposureCompensation());

		// These are pixels at the control positions while the app is unpaid. When the camera
		// cannot zoom, RulesTest expects the first of these colors to be gone.
		Bitmap screen = draw();
		assertEquals(Color.rgb(0x37, 0x47, 0x4f), screen.getPixel(18, 85));
		assertEquals(Color.rgb(0x2e, 0x7d, 0x32), screen.getPixel(overlay.getWidth() - 42, 85));
		assertEquals(Color.rgb(0xc6, 0x28, 0x28), screen.getPixel(overlay.getWidth() - 81, buttonsY()));
	}

	@Test
	public void framesBecomeAGreenPictureOfTheirLuminance() throws Exception {
		// Uniform luminance 100 must come out as green 184, and 20 as 36. In decodeYUV's
		// arithmetic only level 118 fits both: 100 * 118 = 11800, shifted right by 6 is 184 (117
		// gives 182, 119 gives 185), and 20 * 118 = 2360, shifted is 36.
		frame(100);
		assertEquals(Color.rgb(0, 184, 0), draw().getPixel(overlay.getWidth() / 2, 60));
		frame(20);
		assertEquals(Color.rgb(0, 36, 0), draw().getPixel(overlay.getWidth() / 2, 60));
	}

	@Test
	public void sensitivitySliderSetsTheGainAndItsHintFades() throws Exception {
		// The knob at x = width - 30 is moved from bottom to top, taking gain from 0 to 1.
		// Releasing it leaves the hint fully opaque, and the hint must fade once time passes
		// between draws.
		r.set(PAID);
		int x = overlay.getWidth() - 30;
		touch(MotionEvent.ACTION_DOWN, x, sliderY(0));
		assertEquals(0f, activity.gain, 0.01f);
		touch(MotionEvent.ACTION_MOVE, x, sliderY(1));
		assertEquals(1f, activity.gain, 0.01f);
		touch(MotionEvent.ACTION_UP, x, sliderY(1));
		assertEquals(1f, overlay.sensitivityHintAlpha, 0f);

		frame(100);
		draw();
		Thread.sleep(20);
		// At gain 1, luminance 100 saturates to 255, which in decodeYUV needs a level of at least
		// 164 (100 * 164 >> 6 = 256, capped).
		assertEquals(Color.rgb(0, 255, 0), draw().getPixel(overlay.getWidth() / 2, 60));
		assertTrue(overlay.sensitivityHintAlpha < 1);
	}

	@Test
	public void zoomSliderSetsThatFractionOfTheMaximumZoom() {
		// With max-zoom 30 set in startApp, the left slider at its midpoint must set zoom 15.
		r.set(PAID);
		touch(MotionEvent.ACTION_DOWN, 30, sliderY(0.5f));
		assertEquals(15, parameters().getZoom());
		assertEquals(1f, overlay.zoomHintAlpha, 0f);
	}

	@Test
	public void flashButtonTurnsTheTorchOnAndOff() {
		// While the torch is on, scene mode is auto; turning the torch off puts night back. The
		// button's pixel at (87, buttonsY) changes color with the state.
		r.set(PAID);
		tap(116, buttonsY());
		assertEquals("torch", parameters().getFlashMode());
		assertEquals("auto", parameters().getSceneMode());
		assertEquals(Color.rgb(0xff, 0xd6, 0x00), draw().getPixel(87, buttonsY()));
		tap(116, buttonsY());
		assertEquals("off", parameters().getFlashMode());
		assertEquals("night", parameters().getSceneMode());
		assertEquals(Color.rgb(0x42, 0x42, 0x42), draw().getPixel(87, buttonsY()));
	}

	@Test
	public void switchButtonOpensTheFrontCameraMirrored() throws Exception {
		// The button at x = 190 reopens camera 1, the front camera, with the preview running. The
		// next decoded frame must make the overlay's scaleY negative to mirror it.
		r.set(PAID);
		tap(190, buttonsY());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(preview.camera).isPreviewing());
		assertEquals("Camera switched", ShadowToast.getTextOfLatestToast());
		frame(100);
		assertTrue(overlay.scaleY < 0);
	}

	@Test
	public void saveButtonWritesTheFrameTurnedWhenSideways() throws Exception {
		// soundsLoaded marks the shutter as loaded, because a sound that was never loaded plays
		// nothing.
		r.set(PAID);
		soundsLoaded();
		frame(100);
		tap(overlay.getWidth() - 52, buttonsY());

		File folder = new File(Environment.getExternalStorageDirectory(), "NightVisionCamera");
		File[] saved = folder.listFiles();
		// The folder must hold one JPEG. Its pixel at the save button's own position is the
		// decoded green 184, give or take 4 because JPEG is lossy, not the button's color.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("NightVisionCamera_\\d+\\.jpg"));
		Bitmap photo = decode(saved[0]);
		assertEquals(overlay.getWidth(), photo.getWidth());
		assertEquals(184, Color.green(photo.getPixel(overlay.getWidth() - 52, buttonsY())), 4);
		// The media row must carry the file path, DATE_TAKEN in milliseconds, and DATE_ADDED and
		// DATE_MODIFIED in whole seconds of that same time.
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(saved[0].getAbsolutePath(), values.getAsString(MediaStore.Images.Media.DATA));
		long seconds = values.getAsLong(MediaStore.Images.Media.DATE_TAKEN) / 1000;
		assertEquals(seconds, (long) values.getAsLong(MediaStore.Images.Media.DATE_ADDED));
		assertEquals(seconds, (long) values.getAsLong(MediaStore.Images.Media.DATE_MODIFIED));
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.shutter));
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

		// Gravity of 9.8 along x tilts the device sideways, so the second save must be turned: its
		// width equals the overlay's height. The 2 ms sleep separates the two saves in time so
		// that two files end up in the folder. tilt(0) puts back the tilt that OrientationSensor
		// keeps statically.
		tilt(9.8f);
		Thread.sleep(2);
		tap(overlay.getWidth() - 52, buttonsY());
		tilt(0);
		assertEquals(2, folder.listFiles().length);
		File sideways = folder.listFiles((dir, name) -> !name.equals(saved[0].getName()))[0];
		assertEquals(overlay.getHeight(), decode(sideways).getWidth());
	}

	private static Bitmap decode(File jpeg) throws Exception {
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Sends every registered listener an accelerometer reading with x as the sideways gravity and
	 * 9.8 along z.
	 */
	private void tilt(float x) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder()
						.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 9.8f}).build());
	}

	@Test
	public void galleryOpensAPhotoOnlyWhileTheFolderHasOne() throws Exception {
		// While the folder is empty, the gallery button at x = 42 starts nothing and its icon at x
		// = 13 is dimmed. After one save, the icon takes the second color and a tap starts
		// ACTION_VIEW for a result on the saved file.
		r.set(PAID);
		int dimmed = draw().getPixel(13, buttonsY());
		tap(42, buttonsY());
		ShadowActivity shadow = shadowOf(activity);
		assertNull(shadow.getNextStartedActivityForResult());

		tap(overlay.getWidth() - 52, buttonsY());
		assertEquals(Color.rgb(0x15, 0x65, 0xc0), draw().getPixel(13, buttonsY()));
		assertTrue(dimmed != Color.rgb(0x15, 0x65, 0xc0));
		tap(42, buttonsY());
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertTrue(started.requestCode >= 0);
		Intent viewer = started.intent;
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		File photo = new File(viewer.getData().getPath());
		assertTrue(photo.getParentFile().getName().equals("NightVisionCamera") && photo.isFile());

		// Once the photo is deleted and the viewer's result comes back, the app must look again. A
		// tap then starts nothing and the icon is dimmed once more.
		photo.delete();
		shadow.receiveResult(viewer, Activity.RESULT_OK, null);
		tap(42, buttonsY());
		assertNull(shadow.getNextStartedActivityForResult());
		assertEquals(dimmed, draw().getPixel(13, buttonsY()));
	}

	@Test
	public void autofocusBeepsAndShowsARingOfItsResult() throws Exception {
		// Focusing starts with the preview and draws a grey ring just left of center. Success
		// beeps and turns the ring green, and after 600 ms and a further draw the ring is gone
		// (black). A failed focus after sizeSurface shows red.
		soundsLoaded();
		int x = overlay.getWidth() / 2 - 30;
		int y = overlay.getHeight() / 2;
		assertTrue(preview.isFocusing());
		int grey = draw().getPixel(x, y);
		assertTrue(Color.red(grey) > 0 && Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));

		shadowOf(preview.camera).invokeAutoFocusCallback(true, preview.camera);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.beep));
		assertFalse(preview.isFocusing());
		assertEquals(Color.GREEN, draw().getPixel(x, y));
		Thread.sleep(600);
		draw();
		assertEquals(Color.BLACK, draw().getPixel(x, y));

		sizeSurface();
		shadowOf(preview.camera).invokeAutoFocusCallback(false, preview.camera);
		assertEquals(Color.RED, draw().getPixel(x, y));
	}

	@Test
	public void pauseStopsEverythingAndResumeBringsItBack() throws Exception {
		// One preview callback makes one decode task. Pause must stop the preview, unregister
		// every sensor listener, release the wake lock and drop pending tasks, and frames arriving
		// while paused must queue nothing. Resume undoes each of these, and frames decode to the
		// same green as before.
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(preview.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertEquals(1, activity.decodeTasks.size());
		controller.pause();
		assertFalse(shadowOf(preview.camera).isPreviewing());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.decodeTasks.isEmpty());
		shadowOf(preview.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertTrue(activity.decodeTasks.isEmpty());

		controller.resume();
		assertTrue(shadowOf(preview.camera).isPreviewing());
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		frame(100);
		assertEquals(Color.rgb(0, 184, 0), draw().getPixel(overlay.getWidth() / 2, 60));
	}

	@Test
	public void unpaidTouchesShowTheStoreDialogAndReachNoControl() {
		// An unpaid touch on the sensitivity slider opens the store dialog and leaves gain at its
		// starting 0.5. Status 2 lets the same touch through to the slider.
		int x = overlay.getWidth() - 30;
		touch(MotionEvent.ACTION_DOWN, x, sliderY(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(0.5f, activity.gain, 0f);

		r.set(2);
		touch(MotionEvent.ACTION_DOWN, x, sliderY(1));
		assertEquals(1f, activity.gain, 0.01f);
	}
}
