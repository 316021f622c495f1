// Stands in for ExoPlayer 2's TrackGroupArray (written for this project from its callers; no
// decoding): only a type in Player.EventListener's signatures; never created.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    private TrackGroupArray() {
    }
}
