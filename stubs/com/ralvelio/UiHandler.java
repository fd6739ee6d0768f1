// Stand-in for the tracker service's UI handler: a Handler on the main looper that receives what
// the service calls (SendRunnable, RequestRunnable, UploadRunnable) hand back.
package com.ralvelio;

import android.os.Handler;
import android.os.Looper;

class UiHandler extends Handler {
    static final int SEND = 1;
    static final int REQUEST = 2;
    static final int UPLOAD = 3;

    UiHandler(TrackerManager manager) {
        super(Looper.getMainLooper());
    }
}
