// Stands in for ExoPlayer 2's DataSpec (written for this project from its callers; no decoding):
// just the Uri to open.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
