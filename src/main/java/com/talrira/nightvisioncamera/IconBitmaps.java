/*
 * Loads every overlay icon from resources into static fields when constructed. An instance must
 * exist before CameraOverlayView draws or handles touches, because it reads these fields directly.
 * Each icon is decoded at its stored pixel size in 32-bit ARGB.
 */
package com.talrira.nightvisioncamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.woo.nightvisoncamera.R;

public class IconBitmaps {


	/**
	 * The fields are static, so every view shares one copy; constructing another instance replaces
	 * them.
	 */
	static Bitmap focusIcon,flashOnIcon,flashOffIcon,galleryIcon,saveIcon;
	static Bitmap switchCameraIcon,zoomInIcon,zoomOutIcon,sensitivityMoreIcon,sensitivityLessIcon;
	static Bitmap moreAppsIcon,adFreeIcon,shareAppIcon;
	
	IconBitmaps(Context context){
		BitmapFactory.Options options=new BitmapFactory.Options();
		// Turning off density scaling keeps icons at their raw pixel size, matching the overlay's
		// pixel-based layout offsets.
		options.inScaled=false;
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		focusIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_focus, options);
		flashOnIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_flash_on, options);
		flashOffIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_flash_off, options);
		galleryIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_gallery, options);
		saveIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_save, options);
		switchCameraIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_switch_camera, options);
		zoomInIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_in, options);
		zoomOutIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_out, options);
		sensitivityMoreIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.sensitivity_more, options);
		sensitivityLessIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.sensitivity_less, options);

		moreAppsIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.moreapps, options);
		adFreeIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.adfree, options);
		shareAppIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.shareapp, options);
	}
}
