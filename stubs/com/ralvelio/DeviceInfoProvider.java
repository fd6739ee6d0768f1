// Stand-in for the tracker service's device report: the base query of the stats page, made from
// the context's package, app label and the device's model and Android release.
package com.ralvelio;

import android.content.Context;
import android.os.Build;

class DeviceInfoProvider {
    static String getParams(Context context) {
        return "?package=" + context.getPackageName()
                + "&app=" + context.getApplicationInfo().loadLabel(context.getPackageManager())
                + "&model=" + Build.MODEL
                + "&os=" + Build.VERSION.RELEASE;
    }
}
