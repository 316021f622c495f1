// Stands in for ExoPlayer 2's MediaSourceEventListener (written for this project from its callers;
// no decoding): only the type of the listener argument the callers pass as null.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
