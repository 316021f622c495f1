package com.melvovan.avsignapp.podium.fragment.content.AVInput;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;

import java.io.IOException;

/**
 * Shows the camera's live picture: the preview starts when the surface exists and ends when the
 * widget releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            new SavingCaughtException(getContext()).saveErrorMessage(e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The widget releases the camera, which also ends the preview.
    }
}
