// Stands in for ExoPlayer 2's DefaultExtractorsFactory (written for this project from its callers;
// no decoding): an argument of ExtractorMediaSource's constructor that nothing uses.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
