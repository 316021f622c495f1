// Stands in for android-youtube-player's YouTubePlayerView (old "player" package). Written for this
// project from its caller, YouTubeWidget, and its layout: a plain dark-grey fill, no web view.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout {

    private YouTubePlayer player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    /** Calls onInitSuccess now; the player's listeners get onReady from the main looper. */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        player = new YouTubePlayer();
        player.initialize(initListener);
    }

    public void release() {
        if (player != null)
            player.release();
    }

    /** The id of the video last loaded, or null; for tests. */
    public String getVideoId() {
        return player == null ? null : player.videoId;
    }
}
