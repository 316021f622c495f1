// Stands in for ExoPlayer 2's PlayerView (written for this project from its callers and their
// layouts; no decoding): a FrameLayout filled with a plain dark grey, whose video surface is a
// TextureView child (the widgets cast getVideoSurfaceView() to TextureView for Snaptshot). Nothing
// is drawn into the surface; the player and the resize mode are only kept.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private final TextureView surfaceView;
    private Player player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        surfaceView = new TextureView(context);
        // Not opaque, so that in software drawing (no hardware layer) the grey fill shows through
        // instead of a black cache.
        surfaceView.setOpaque(false);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public int getResizeMode() {
        return resizeMode;
    }
}
