// Stands in for ExoPlayer 2's DefaultBandwidthMeter (written for this project from its callers; no
// decoding): an argument of DefaultDataSourceFactory that nothing uses.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
