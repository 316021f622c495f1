// Stands in for ExoPlayer 2's DefaultTrackSelector (written for this project from its callers; no
// decoding): an argument of ExoPlayerFactory.newSimpleInstance that nothing uses.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
}
