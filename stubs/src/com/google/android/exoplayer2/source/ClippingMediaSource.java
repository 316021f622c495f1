// Stands in for ExoPlayer 2's ClippingMediaSource (written for this project from its callers; no
// decoding): holds the child source and the clip bounds in microseconds. It lasts
// endPositionUs - startPositionUs, whatever its child would last.
package com.google.android.exoplayer2.source;

public final class ClippingMediaSource implements MediaSource {

    private final MediaSource mediaSource;
    private final long startPositionUs;
    private final long endPositionUs;

    public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
        this.mediaSource = mediaSource;
        this.startPositionUs = startPositionUs;
        this.endPositionUs = endPositionUs;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public long getStartPositionUs() {
        return startPositionUs;
    }

    public long getEndPositionUs() {
        return endPositionUs;
    }
}
