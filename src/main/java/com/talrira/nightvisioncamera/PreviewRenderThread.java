/*
 * While running is true, repeatedly locks the holder's canvas and posts it straight back
 * unchanged, skipping turns where no canvas is available.
 */
package com.talrira.nightvisioncamera;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class PreviewRenderThread extends Thread
{
	private SurfaceHolder surfaceHolder;
    private boolean running;
	
	@Override
 	public void run() {


		for(;running;)
		{
			Canvas canvas;

			canvas = surfaceHolder.lockCanvas();

			if (canvas != null)
			{
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
	
			
		}
	}
}
