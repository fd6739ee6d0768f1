/*
 * Decodes one raw preview frame on an AsyncTask background thread into the activity's current
 * frame buffer. On the UI thread it then hands that buffer to the overlay, flips bufferIndex and
 * starts the queued frame, if any. It shares the frame buffers, the index, the timing counters and
 * both lists with CameraActivity.
 */
package com.talrira.nightvisioncamera;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class DecodeTask extends AsyncTask<Void, Void, Void>  {
	final CameraActivity activity;
	byte[] frame;
	int width;
	int height;
	
	DecodeTask(CameraActivity activity, byte[] frame, int width, int height) {
		this.activity=activity;
		this.frame=frame;
		this.width=width;
		this.height=height;
	}

	/**
	 * The buffer is rebuilt when it is missing or the wrong size. If memory runs out, the slot is
	 * left null and that null is what the overlay receives.
	 */
	protected Void doInBackground(Void... unused) {
		long decodeStart = System.currentTimeMillis();
		try {
			if (activity.frameBuffers[activity.bufferIndex] == null
					|| activity.frameBuffers[activity.bufferIndex].getWidth() != width
					|| activity.frameBuffers[activity.bufferIndex].getHeight() != height) {
				if (activity.frameBuffers[activity.bufferIndex] != null) {
					activity.frameBuffers[activity.bufferIndex].recycle();
					activity.frameBuffers[activity.bufferIndex] = null;
				}
				activity.frameBuffers[activity.bufferIndex] = Bitmap
						.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
				activity.frameBuffers[activity.bufferIndex]
						.setHasAlpha(false);
			}
			NativeYUVDecoder.decodeYUV(
					activity.frameBuffers[activity.bufferIndex], frame,
					width, height, (int) (8 + 220
							* activity.gain));
		} catch (OutOfMemoryError e) {
			activity.frameBuffers[activity.bufferIndex] = null;
		}
		long decodeTime = System.currentTimeMillis() - decodeStart;

		activity.totalDecodeTime += decodeTime;
		activity.frameCount++;

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		// Acts only when this is the sole listed task, then flips the index 0 to 1 or 1 to 0. The
		// queued frame's task is added before this one removes itself, so the list never looks
		// empty in between.
		if (activity.decodeTasks.size() == 1) {
			activity
					.getCameraView()
					.setSnapshot(
							activity.frameBuffers[activity.bufferIndex]);
			activity.bufferIndex = (activity.bufferIndex + 1) % 2;
			if (activity.pendingFrames.size() > 0) {
				activity
						.decodeFrame((byte[]) activity.pendingFrames
								.get(0));
				activity.pendingFrames.remove(0);
			}
			activity.getCameraView().postInvalidate();
		}
		activity.decodeTasks.remove(this);
	}
}
