// Stands in for ExoPlayer 2's HlsMediaSource (written for this project from its callers; no
// decoding, nothing is fetched): holds the playlist Uri. Like an unclipped file it lasts
// SimpleExoPlayer.UNCLIPPED_DURATION_MS (10 s). The data source factory, handler and listener are
// not kept.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource implements MediaSource {

    private final Uri uri;

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            MediaSourceEventListener eventListener) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
