// Stand-in for the tracker service's extra query: the context's locale.
package com.ralvelio;

import android.content.Context;

class UrlBuilder {
    static String buildQuery(Context context) {
        return "locale=" + context.getResources().getConfiguration().getLocales().get(0);
    }
}
