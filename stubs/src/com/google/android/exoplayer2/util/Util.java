// Stands in for ExoPlayer 2's Util (written for this project from its callers; no decoding): only
// getUserAgent.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    private Util() {
    }

    /** For example "Exo2 (Linux; Android 15)". */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
