// Stands in for ExoPlayer 2's AspectRatioFrameLayout (written for this project from its callers;
// no decoding): only the resize mode constants that PlayerView.setResizeMode takes.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;

    private AspectRatioFrameLayout() {
    }
}
