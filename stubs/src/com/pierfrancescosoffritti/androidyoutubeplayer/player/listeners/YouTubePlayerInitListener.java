// Stands in for android-youtube-player's YouTubePlayerInitListener (old "player" package).
// Written for this project from its caller, YouTubeWidget.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerInitListener {

    void onInitSuccess(YouTubePlayer youTubePlayer);
}
