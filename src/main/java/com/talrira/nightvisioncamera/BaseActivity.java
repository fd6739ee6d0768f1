/*
 * Base activity whose onCreate sets the static isFreeVersion flag to true on every path, whatever
 * the app name contains, before calling the superclass onCreate.
 */
package com.talrira.nightvisioncamera;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.woo.nightvisoncamera.R;

public class BaseActivity  extends Activity {
	
	/**
	 * Static, so one value is shared by every activity that extends this class.
	 */
	private static boolean isFreeVersion = true;

	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
		isFreeVersion = true;
        if(getString(R.string.app_name).contains("FREE")) {
			isFreeVersion = true;
		}
        
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		
	}

}
