/*
 * Routes touches through a check of r.a(). For results 1 and 3, every touch is consumed and shows
 * a dialog built once by i.b or i.c. For any other result, handling falls through to
 * CameraOverlayView.
 */
package com.talrira.nightvisioncamera;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.ui.i;
import com.samsung.ui.r;

public class DialogCameraView extends CameraOverlayView {
	
	public DialogCameraView(CameraActivity activity) {
		super(activity);
	}

	AlertDialog dialog;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret=true;
		
		if(r.a()==1||r.a()==3){
			if(dialog==null){			
				
				if(r.a() == 1) dialog=i.b(activity);
    			else dialog=i.c(activity);   			
			}
			
			if(!dialog.isShowing()) dialog.show();
		}else{
			ret=super.onTouch(v, event);
		}
			
		return ret;
	}
}
