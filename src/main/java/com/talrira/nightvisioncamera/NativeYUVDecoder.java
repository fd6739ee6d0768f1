package com.talrira.nightvisioncamera;

import android.graphics.Bitmap;

/**
 * Turns NV21 preview frames into the green night-vision picture.
 */
public class NativeYUVDecoder {

	private static int[] pixels = null;

	public static int getNumberOfProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static void intialize() {
		// Nothing to prepare in Java: decodeYUV allocates its pixel buffer on first use.
	}

	public static void cleanup() {
		pixels = null;
	}

	/**
	 * Each pixel's luminance (the first width*height bytes of NV21) times level / 64, capped at
	 * 255, becomes an opaque green of that brightness.
	 */
	public static void decodeYUV(Bitmap bitmap, byte[] nv21, int width, int height, int level) {
		int size = width * height;
		int[] buffer = pixels;
		// Kept between frames; replaced only when width*height changes.
		if (buffer == null || buffer.length != size) {
			buffer = new int[size];
			pixels = buffer;
		}
		for (int i = 0; i < size; i++) {
			// & 0xff reads the byte as 0 to 255; at level 128, 100 gives 12800 >> 6 = 200, and 200
			// gives 400, capped at 255.
			int green = Math.min(((nv21[i] & 0xff) * level) >> 6, 255);
			buffer[i] = 0xff000000 | (green << 8);
		}
		bitmap.setPixels(buffer, 0, width, 0, 0, width, height);
	}
}
