// Stands in for ExoPlayer 2's LoopingMediaSource (written for this project from its callers; no
// decoding): holds the child source; it never ends.
package com.google.android.exoplayer2.source;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource mediaSource;

    public LoopingMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }
}
