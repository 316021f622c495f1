// Stands in for ExoPlayer 2's PlayerView (written for this project from its callers and their
// layouts; no decoding): a FrameLayout filled with a plain dark grey, whose video surface is a
// TextureView child (the widgets cast getVideoSurfaceView() to TextureView for Snapshot). Nothing
// is drawn into the surface, but once a player is set its getBitmap gives the renderer's frame, a
// plain dark grey (with no player there is no frame: null); the player and the resize mode are kept.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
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
        surfaceView = new TextureView(context) {
            @Override
            public Bitmap getBitmap(int width, int height) {
                if (player == null || width <= 0 || height <= 0) return super.getBitmap(width, height);
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.DKGRAY);
                return frame;
            }
        };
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
