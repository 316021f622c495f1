// Stands in for ExoPlayer 2's DefaultDataSourceFactory (written for this project from its callers;
// no decoding): HlsMediaSource keeps it, but this stand-in never loads anything through it.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }

    @Override
    public DataSource createDataSource() {
        throw new UnsupportedOperationException("ExoPlayer stand-in: nothing is loaded");
    }
}
