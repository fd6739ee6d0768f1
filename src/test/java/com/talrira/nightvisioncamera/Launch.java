package com.talrira.nightvisioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: RunningApp plays the host's part (cameras, the preview surface); this hands the
 * camera frames of a brightness gradient and writes what the overlay draws to target/screen.png.
 */
public class Launch extends RunningApp {

	@Test
	public void start() throws Exception {
		int width = preview.getPreviewWidth();
		int height = preview.getPreviewHeight();
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Luminance rises from 0 at the left to 255*319/320 = 254 at the right for a width
				// of 320; the chroma half stays zero.
				frame[y * width + x] = (byte) (255 * x / width);
			}
		}
		for (int i = 0; i < 3; i++) {
			shadowOf(preview.camera).invokePreviewCallback(frame);
			awaitDecoding();
		}
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
	}
}
