// Stands in for android-youtube-player's YouTubePlayer (old "player" package). Written for this
// project from its caller, YouTubeWidget. Nothing is fetched or played: a loaded video reports
// PLAYING at once and ENDED VIDEO_MILLIS later, on the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {

    /** How long every loaded video "plays" before it reports ENDED. */
    static final long VIDEO_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            for (AbstractYouTubePlayerListener listener : listeners)
                listener.onReady();
        }
    };
    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            report(PlayerConstants.PlayerState.ENDED);
        }
    };
    String videoId;

    YouTubePlayer() {
    }

    public void addListener(AbstractYouTubePlayerListener listener) {
        listeners.add(listener);
    }

    public void setVolume(int volume) {
        // There is no sound to set.
    }

    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        handler.removeCallbacks(ended);
        report(PlayerConstants.PlayerState.PLAYING);
        handler.postDelayed(ended, VIDEO_MILLIS);
    }

    public void play() {
        // loadVideo already plays.
    }

    /** Hands this player to the init listener, then posts onReady to its listeners. */
    void initialize(YouTubePlayerInitListener initListener) {
        initListener.onInitSuccess(this);
        handler.post(ready);
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void report(PlayerConstants.PlayerState state) {
        for (AbstractYouTubePlayerListener listener : listeners)
            listener.onStateChange(state);
    }
}
