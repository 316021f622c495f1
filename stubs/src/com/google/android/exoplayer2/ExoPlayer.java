// Stands in for ExoPlayer 2's ExoPlayer interface (written for this project from its callers; no
// decoding): the widgets use it for ExoPlayer.EventListener and ExoPlayer.STATE_* only.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {

    interface EventListener extends Player.EventListener {
    }
}
