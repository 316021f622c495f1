// Stands in for ExoPlayer 2's DataSource (written for this project from its callers; no decoding).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Opens what dataSpec names; returns its length in bytes. */
    long open(DataSpec dataSpec) throws IOException;

    /** The Uri opened, or null when not open. */
    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
