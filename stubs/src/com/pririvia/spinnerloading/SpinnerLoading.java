// Stands in for the SpinnerLoading library's SpinnerLoading. Written for this project from its
// caller, HexcodeActivity, and its layout: a still ring of eight dots, fading round the circle.
package com.pririvia.spinnerloading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpinnerLoading extends View {

    private static final int DOTS = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpinnerLoading(Context context) {
        this(context, null);
    }

    public SpinnerLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2196F3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dot = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - dot;
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            paint.setAlpha(255 * (i + 1) / DOTS);
            canvas.drawCircle(cx + radius * (float) Math.sin(angle), cy - radius * (float) Math.cos(angle), dot, paint);
        }
    }
}
