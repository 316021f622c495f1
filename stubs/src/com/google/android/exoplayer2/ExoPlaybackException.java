// Stands in for ExoPlayer 2's ExoPlaybackException (written for this project from its callers; no
// decoding): only a type in Player.EventListener's signatures; never thrown.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException() {
    }
}
