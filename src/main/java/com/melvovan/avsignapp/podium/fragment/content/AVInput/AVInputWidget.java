/*
 * Shows a live camera preview inside a fragment. When the view is created, it checks that the
 * device reports a camera and opens the default one. It then picks a preview size near 2160 pixels
 * high at roughly 16:9, applies it, and adds a CameraPreview to the camera_preview frame. The
 * opened camera is kept in a field so onDestroyView can release it, and onDetach clears the
 * framework's child fragment manager by reflection.
 */
package com.melvovan.avsignapp.podium.fragment.content.AVInput;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;

import java.lang.reflect.Field;
import java.util.List;

public class AVInputWidget extends Fragment
{
    private Integer WIDTH;
    private Integer HEIGHT;
    View mView;
    Camera meraCamera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_live_avinput, container, false);

        // Grab all of the parameters:
        HEIGHT = getArguments().getInt("zone_height_px");
        // Both zone sizes are read as ints, and a missing key gives 0.
        WIDTH  = getArguments().getInt("zone_width_px");

        if(checkCameraHardware())
        {
            meraCamera=getCameraInstance();
            if(meraCamera!=null)
            {
                Camera.Parameters parameters=meraCamera.getParameters();
                Camera.Size size=getOptimalPreviewSize(parameters.getSupportedPreviewSizes());

                parameters.setPreviewSize(size.width,size.height);
                meraCamera.setParameters(parameters);
                CameraPreview mPreview=new CameraPreview(getActivity(),meraCamera);
                FrameLayout preview = mView.findViewById(R.id.camera_preview);
                preview.addView(mPreview);
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(meraCamera!=null)
        {
            // Releases the camera opened in onCreateView so that other code can open it.
            meraCamera.release();
        }
    }


    /**
     * Scores each size by how far its height is from 2160, at first only among sizes whose
     * height/width ratio is within 0.1 of 9/16, then among all sizes if none qualified. For
     * 3840x2160 and 1920x1080, both with ratio 0.5625, the distances are 0 and 1080, so 3840x2160
     * wins. 640x480 has ratio 0.75, which is 0.1875 off, so the first pass skips it. The strict <
     * keeps the earlier of two equal distances, and a null or empty list yields null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) return null;
        Camera.Size optimalSize = null;
        double targetRatio = 9d/16d;
        double minDiff = Double.MAX_VALUE;
        double minDiff2 = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size

        for (Camera.Size size : sizes) {

            double ratio = (double) size.height / size.width;

            if (Math.abs(ratio - targetRatio) > 0.1) continue;

            if (Math.abs(size.height - (2160)) < minDiff) {

                optimalSize = size;
                minDiff = Math.abs(size.height - (2160));

            }

        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {

            for (Camera.Size size : sizes) {

                if (Math.abs(size.height - (2160)) < minDiff2) {

                    optimalSize = size;
                    minDiff2 = Math.abs(size.height - (2160));

                }

            }

        }

        return optimalSize;

    }

    private boolean checkCameraHardware()
    {
        //This is a possible camera
        if(Camera.getNumberOfCameras()>0)
        {
            return true;
        }
        else //No camera on this device
        {
            return false;
        }
    }

    public Camera getCameraInstance() //A safe way to get an instance of the Camera Object
    {
        Camera c=null;
        try
        {
            // Camera.open() takes the first back-facing camera. Any exception it throws, such as
            // when the camera is in use, is passed as text to SavingCaughtException, and null is
            // returned.
            c=Camera.open();
        }
        catch (Exception e)
        {
            new SavingCaughtException(getActivity()).saveErrorMessage(e.toString());
        }

        return c;
    }


    /*
    Clears the child fragment manager when the fragment is detached
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            // Sets the private field of the framework Fragment class to null by reflection. If the
            // field is absent or cannot be accessed, the checked exception is rethrown as a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
