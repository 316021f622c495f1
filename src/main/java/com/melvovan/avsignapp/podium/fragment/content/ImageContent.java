/*
 * Shows one image inside a zone: a copy with the same file name in the app's files directory under
 * Content is decoded directly, otherwise the URL argument is loaded through Picasso. For a local
 * file, getOptimizedDimensions turns the zone and image sizes from the arguments into a target
 * size that covers the zone, and decodeFile samples the file down by a power of two before it is
 * scaled exactly to that target. When no target can be computed the whole file is decoded instead.
 * The DISPLAY argument then sets the scale type, and the decoded bitmap is recycled when the view
 * is destroyed.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ImageContent extends Fragment {

    /**
     * Decoded source bitmap, kept so onDestroyView can recycle it; stays null when the image comes
     * through Picasso or decoding fails.
     */
    Bitmap myBitmap;
    /**
     * Zone size in pixels from the arguments; when rotated they are passed to the layout params
     * swapped.
     */
    private Integer HEIGHT, WIDTH;
    private Boolean isROTATE = false;


    ImageView imageView;
    SavingCaughtException savingCaughtException;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_content, container, false);
        savingCaughtException = new SavingCaughtException(getActivity());
        // Must run before the rotation check, which reads isROTATE, HEIGHT and WIDTH.
        setParams();
        imageView = view.findViewById(R.id.image_iv);

        if(isROTATE){
            // Width and height are swapped: a 1920x1080 zone gets a view 1080 wide and 1920 high,
            // which after the 270 degree turn about its centre fills the zone.
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            parms.gravity = Gravity.CENTER;
            imageView.setRotation(270);
            imageView.setLayoutParams(parms);
        }

        String File_url = (getArguments().getString("URL"));

        // Checks if newer version of the file exist inside Content folder
        File local_imgFile = new File(File_url);
        // Only the file name of the URL is kept, so its path or host plays no part in finding the
        // local copy.
        File imgFile = new File(getActivity().getFilesDir().getAbsolutePath()+"/Content/", local_imgFile.getName());

        String displayType = getArguments().getString("DISPLAY", "");

        if(imgFile.exists()) {
            try
            {  // bitmap factory
                int[] optimizedSize = getOptimizedDimensions();
                // The sum is -2 only for the {-1, -1} result, which means no target size could be
                // computed, so the full image is decoded.
                if(optimizedSize[0] + optimizedSize[1] == -2){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // RGB_565 stores two bytes per pixel instead of four, halving the memory of a
                    // full-size decode at the cost of alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    myBitmap  = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    imageView.setImageBitmap(myBitmap);
                }else {
                    myBitmap = decodeFile(imgFile, optimizedSize[0], optimizedSize[1]);
                    if(myBitmap != null){
                        // Sampling only shrinks by powers of two, so the result is scaled once
                        // more to the exact target size.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, optimizedSize[0], optimizedSize[1], false );
                        imageView.setImageBitmap(scaledBitmap);
                    }
                }

            }
            catch (OutOfMemoryError e) {
                // An image too large to decode is recorded and the view is left without it; the
                // scale type below is still applied.
                savingCaughtException.saveErrorMessage(e.toString());
            }

            // An unknown or missing display type keeps the layout's scale type.
            if(displayType != null){
                switch(displayType) {
                    case "Fit":
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                    case "Crop":
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case "Stretch":
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                }
            }

        }else {
            // If newer version does not exist inside Content folder
            // use picasso to display the file from url
            if (displayType != null) {
                // Fit and Crop add centerInside or centerCrop to fit(); Stretch and any other
                // value use fit() alone.
                switch (displayType) {
                    case "Fit":
                        Picasso.get().load(File_url).fit().centerInside().into(imageView);
                        break;
                    case "Crop":
                        Picasso.get().load(File_url).fit().centerCrop().into(imageView);
                        break;
                    default:
                        Picasso.get().load(File_url).fit().into(imageView);
                        break;
                }
            }

        }
        return view;
    }

    private void setParams() {
        HEIGHT = getArguments().getInt("ZONE_HEIGHT");
        WIDTH = getArguments().getInt("ZONE_WIDTH");
        isROTATE = getArguments().getBoolean("isRotate");
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with the largest
     * power-of-two sample size that keeps both sides at or above WIDTH and HEIGHT. An IOException
     * is recorded and null is returned, which the caller checks before showing anything.
     */
    public Bitmap decodeFile(File imgFile, int WIDTH, int HEIGHT)
    {
        try
        {
            // bitmap factory
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decode image size
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            try (FileInputStream stream = new FileInputStream(imgFile)) {
                BitmapFactory.decodeStream(stream, null, options);
            }

            // Find the correct scale value.
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            while (true)
            {
                // Example: an 8000x4000 file with a 1920x1080 target passes at scale 1 (4000,
                // 2000); at scale 2 it gives 2000 and 1000, and 1000 < 1080 stops the loop, so the
                // file is decoded at 4000x2000.
                if (width_tmp / scale / 2 < WIDTH || height_tmp / scale / 2 < HEIGHT)
                    break;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            try (FileInputStream stream = new FileInputStream(imgFile)) {
                return BitmapFactory.decodeStream(stream, null, o2);
            }
        }
        catch (IOException e) {
            savingCaughtException.saveErrorMessage(e.toString());
        }
        return null;
    }

    /**
     * Returns {width, height} covering the zone with the image's aspect ratio: one side equals the
     * zone's, the other is at least as large. Returns {-1, -1} when both image sizes are -1 or
     * when the zone's width plus height exceeds the image's. Missing arguments read as 0, so
     * absent image sizes with any positive zone also give {-1, -1}.
     */
    public int[] getOptimizedDimensions() {
        int zoneHeight = getArguments().getInt("ZONE_HEIGHT");
        int zoneWidth = getArguments().getInt("ZONE_WIDTH");
        int originalImageHeight = getArguments().getInt("IMAGE_HEIGHT");
        int originalImageWidth = getArguments().getInt("IMAGE_WIDTH");

        // A zero zone height or image height gives an infinite or NaN ratio in float arithmetic
        // rather than an exception.
        float aspectRatioZone = (float) zoneWidth / (float) zoneHeight;
        float aspectRatioImage = (float) originalImageWidth / (float) originalImageHeight;


        if (originalImageWidth + originalImageHeight == -2 || zoneWidth + zoneHeight > originalImageWidth + originalImageHeight) {
            // return negative one dimensions to indicate that we cant optimize the image
            return new int[]{-1, -1};
        } else {
            // image is larger than Zone so lets resize it to optimize the transfer of the image
            if (aspectRatioZone > aspectRatioImage) {
                // keep the zone width and derive the height from it
                float aspectRatio = (1 / aspectRatioImage);
                // Zone 1920x1080 (ratio 1.78) with a 3000x3000 image (ratio 1.0): height =
                // round(1.0 * 1920) = 1920, giving 1920x1920.
                originalImageHeight = Math.round(aspectRatio * ((float) zoneWidth));
                originalImageWidth = zoneWidth;
            } else {
                // keep the zone height and derive the width from it
                float aspectRatio = aspectRatioImage;
                // Zone 1920x1080 with a 4000x2000 image (ratio 2.0): width = round(2.0 * 1080) =
                // 2160, giving 2160x1080.
                originalImageWidth = Math.round(aspectRatio * ((float) zoneHeight));
                originalImageHeight = zoneHeight;
            }
        }

        // return optimized size
        return new int[]{originalImageWidth, originalImageHeight};
    }

    @Override
    public void onDestroyView() {
        // Frees the decoded bitmap's pixel memory when the view that shows it goes.
        if(myBitmap != null){
            myBitmap.recycle();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the base Fragment's private child fragment manager field by reflection after
            // detach; a missing or inaccessible field is rethrown as an unchecked exception.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
