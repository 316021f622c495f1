// Stands in for android-youtube-player's PlayerConstants (old "player" package). Written for this
// project from its caller, YouTubeWidget, which treats the state with ordinal 2 as ENDED.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {

    private PlayerConstants() {
    }

    /** ENDED must stay at ordinal 2: YouTubeWidget compares ordinals. */
    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED
    }
}
