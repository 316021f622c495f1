// Stands in for ExoPlayer 2's MediaSource (written for this project from its callers; no
// decoding): a common type for the sources below, which only hold what they were built from.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
