// Stands in for ExoPlayer 2's ConcatenatingMediaSource (written for this project from its
// callers; no decoding): holds its children in order; it lasts the sum of their durations.
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {

    private final List<MediaSource> mediaSources = new ArrayList<>();

    public ConcatenatingMediaSource() {
    }

    public void addMediaSources(Collection<MediaSource> mediaSources) {
        this.mediaSources.addAll(mediaSources);
    }

    public List<MediaSource> getMediaSources() {
        return Collections.unmodifiableList(mediaSources);
    }
}
