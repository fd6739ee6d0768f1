// Stand-in for the tracker service's saved state: the last report time, the session id, and the
// user id, which is the device's ANDROID_ID as the context's settings give it.
package com.ralvelio;

import android.content.Context;
import android.provider.Settings;

class StatsState {
    static long lastTime = -1;
    static String sessionId = "";

    static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
