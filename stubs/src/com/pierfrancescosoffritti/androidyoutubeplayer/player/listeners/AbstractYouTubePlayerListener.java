// Stands in for android-youtube-player's AbstractYouTubePlayerListener (old "player" package).
// Written for this project from its caller, YouTubeWidget: only the two callbacks it overrides.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener {

    public void onReady() {
    }

    public void onStateChange(PlayerConstants.PlayerState state) {
    }
}
