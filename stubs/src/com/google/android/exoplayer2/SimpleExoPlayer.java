// Stands in for ExoPlayer 2's SimpleExoPlayer (written for this project from its callers; no
// decoding: nothing is read, decoded or shown). It only walks through the playback states:
//  - prepare(source): the state is STATE_BUFFERING at once; then, posted on the main looper,
//    listeners hear onPlayerStateChanged(playWhenReady, STATE_BUFFERING), then STATE_READY.
//  - While READY and playWhenReady, the source's duration runs down (postDelayed on the main
//    looper, so under Robolectric it follows the looper clock); then STATE_ENDED is reported.
//    Durations: ClippingMediaSource = endUs - startUs; ConcatenatingMediaSource = sum of its
//    children; LoopingMediaSource (or anything holding one) never ends; any unclipped source
//    (a file's ExtractorMediaSource, an HlsMediaSource) lasts UNCLIPPED_DURATION_MS = 10 s.
//  - stop() drops pending transitions, sets STATE_IDLE and, if the state changed, tells the
//    listeners at once; release() drops pending transitions and ends the player silently.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {

    /** What an unclipped source (file or HLS stream) lasts in this stand-in. */
    public static final long UNCLIPPED_DURATION_MS = 10_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private boolean released;
    /** Time left before STATE_ENDED; -1 for a source that never ends. */
    private long remainingMs;
    private long clockStartedAtMs;

    private final Runnable becomeReady = new Runnable() {
        @Override
        public void run() {
            report();
            if (playbackState != STATE_BUFFERING) {
                return;
            }
            playbackState = STATE_READY;
            report();
            if (playbackState == STATE_READY && playWhenReady) {
                startClock();
            }
        }
    };

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            remainingMs = 0;
            playbackState = STATE_ENDED;
            report();
        }
    };

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource source) {
        handler.removeCallbacksAndMessages(null);
        mediaSource = source;
        remainingMs = durationMs(source);
        playbackState = STATE_BUFFERING;
        handler.post(becomeReady);
    }

    /** The source last given to prepare(), or null. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                startClock();
            } else {
                handler.removeCallbacks(end);
                if (remainingMs > 0) {
                    remainingMs = Math.max(0, remainingMs - (SystemClock.uptimeMillis() - clockStartedAtMs));
                }
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (playbackState != STATE_IDLE) {
            playbackState = STATE_IDLE;
            report();
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    /** No surface is drawn into; kept so the callers' teardown compiles and runs. */
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    private void startClock() {
        if (remainingMs >= 0) {
            clockStartedAtMs = SystemClock.uptimeMillis();
            handler.postDelayed(end, remainingMs);
        }
    }

    private void report() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private static long durationMs(MediaSource source) {
        if (source instanceof LoopingMediaSource) {
            return -1;
        }
        if (source instanceof ClippingMediaSource) {
            ClippingMediaSource clip = (ClippingMediaSource) source;
            return (clip.getEndPositionUs() - clip.getStartPositionUs()) / 1000;
        }
        if (source instanceof ConcatenatingMediaSource) {
            long sum = 0;
            for (MediaSource child : ((ConcatenatingMediaSource) source).getMediaSources()) {
                long childMs = durationMs(child);
                if (childMs < 0) {
                    return -1;
                }
                sum += childMs;
            }
            return sum;
        }
        return UNCLIPPED_DURATION_MS;
    }
}
