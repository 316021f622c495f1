// Stands in for ExoPlayer 2's ExtractorMediaSource (written for this project from its callers; no
// decoding): holds the file's Uri. Unclipped, it lasts SimpleExoPlayer.UNCLIPPED_DURATION_MS
// (10 s). The data source factory, extractors factory, handler and listener are not kept.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
            MediaSourceEventListener eventListener) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
