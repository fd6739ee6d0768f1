/*
 * Listens to the accelerometer between register and unregister, which CameraActivity calls in
 * onResume and onPause. It converts the screen-relative x reading into a coarse tilt of -90, 0 or
 * 90, kept in a static field that saveBitmap reads through getTiltAngle.
 */
package com.talrira.nightvisioncamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

public class OrientationSensor implements SensorEventListener {
	
	private Activity activity = null;
	
	private final SensorManager sensorManager;
	private final Sensor accelerometer;

	/**
	 * Static, so the latest reading is shared by all instances and readable without one.
	 */
	private static int rotationAngle = 0;
	private static int tiltAngle = 0;

	private Display display = null;
	 
	public OrientationSensor(Activity parent) {
		 activity = parent;
         sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
         accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         display = activity.getWindowManager().getDefaultDisplay();
	}
	 
	public static int getTiltAngle() {
		return tiltAngle;
	}

	protected void unregister() {
		sensorManager.unregisterListener(this);
	}
	
	protected void register() {
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	     float xRaw = event.values[0];
	     float yRaw = event.values[1];
	     
	     float zRaw = event.values[2];
	     // determine the various rotational cases
	     // from the screen orientation to transform the values directly
	     switch (display.getRotation()) {
	         case Surface.ROTATION_0:
	             rotationAngle = 0;
	             break;
	         case Surface.ROTATION_90:
	        	 rotationAngle = 90;
	             // Remaps the device axes so that x is always measured along the screen's current
	             // horizontal direction.
	             xRaw = -yRaw;
	             break;
	         case Surface.ROTATION_180:
	        	 rotationAngle = 180;
	             xRaw = -xRaw;
	             yRaw = -yRaw;
	             break;
	         case Surface.ROTATION_270:
	        	 rotationAngle = 270;
	             xRaw = yRaw;
	             break;
	         default:
	             // An unknown rotation value gives x = 0, which produces a tilt of 0.
	             xRaw = 0f;
	             break;
	     }
	     // Uses 4.5 m/s², about half of gravity. A phone lying on its side reads about 9.8, which
	     // gives -90; a reading between -4.5 and 4.5 gives 0.
	     if(xRaw > 4.5) {
	    	 tiltAngle = -90;
	     } else if(xRaw < -4.5) {
	    	 tiltAngle = 90;
	     } else {
	    	 tiltAngle = 0;
	     }
	}

}
