// Stands in for ExoPlayer 2's TrackSelectionArray (written for this project from its callers; no
// decoding): only a type in Player.EventListener's signatures; never created.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    private TrackSelectionArray() {
    }
}
