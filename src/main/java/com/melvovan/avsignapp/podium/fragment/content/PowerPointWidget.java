/*
 * Plays a slideshow in a zone from a comma-separated list of image paths or URLs, shown in order
 * and wrapping back to the first. Each slide is taken from a same-named file in the app's Content
 * folder, decoded and swapped in with a fade out and fade in, or else loaded from its URL with
 * Picasso. A background thread sleeps TransitionTime seconds between slides and posts each change
 * to the UI thread; onStop ends it through endThread and an interrupt.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;

public class PowerPointWidget extends Fragment {

    /**
     * Comma-separated slide list exactly as given in the arguments.
     */
    String PRESENTATION;
    /**
     * Seconds between slides, parsed from a string argument.
     */
    int TRANSITION_TIME;
    private Integer HEIGHT, WIDTH;
    Bitmap myBitmap;


    /**
     * Set by onStop and reset in onCreateView; the slide thread reads it before each sleep.
     */
    private boolean endThread = false;
    private Thread sleeper;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_content, container, false);
        setParams();

        // An empty presentation string still yields one empty entry, so slides[0] exists.
        final String[] slides = PRESENTATION.split(",");

        final ImageView imageView = view.findViewById(R.id.image_iv);
        // Checks if newer version of the file exist inside Content folder
        File local_imgFile = new File(slides[0]);
        // Only the file name of the first slide is used to look for a local copy.
        File imgFile = new File(getActivity().getFilesDir().getAbsolutePath()+"/Content/", local_imgFile.getName());
        if(imgFile.exists()) {
            ImageViewAnimatedChange(getActivity(), imageView, imgFile.getAbsolutePath());
        }else {
            // If newer version does not exist inside Content folder
            // use picasso to display the file from url
            Picasso.get().load(slides[0]).into(imageView);
        }

        // The scale type is applied once here and again after every slide change.
        String displayType = getArguments().getString("DISPLAY");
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

        // Reset before the new thread starts, so a view created again after onStop gets a running
        // slideshow.
        endThread = false;
        sleeper = new Thread() {
            // Index of the slide on screen; the first slide is already shown before the thread
            // starts.
            int slideIndex = 0;

            @Override
            public void run() {
                try {
                    // endThread is checked between periods, and onStop also interrupts the
                    // sleep, which ends the loop through the catch.
                    while (!endThread) {

                        // A TRANSITION_TIME of 5 sleeps 5000 ms before each change.
                        sleep(TRANSITION_TIME * 1000);
                        // Wraps around: with three slides the index runs 0, 1, 2, 0.
                        if(slideIndex < slides.length -1) {
                            slideIndex++;
                        }else {
                            slideIndex = 0;
                        }
                        // Checks if newer version of the file exist inside Content folder
                        File local_imgFile = new File(slides[slideIndex]);
                        // The file is looked up on the slide thread; only the view changes are
                        // posted to the UI thread.
                        final File imgFile = new File(getActivity().getFilesDir().getAbsolutePath()+"/Content/", local_imgFile.getName());

                        // Views may only be changed on the UI thread, so the swap and the scale
                        // type are posted there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(imgFile.exists()) {
                                    ImageViewAnimatedChange(getActivity(), imageView, imgFile.getAbsolutePath());
                                }else {
                                    // If newer version does not exist inside Content folder
                                    // use picasso to display the file from url
                                    Picasso.get().load(slides[slideIndex]).into(imageView);
                                }

                                String displayType = getArguments().getString("DISPLAY");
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
                            }
                        });
                    }
                } catch (Exception e) {
                    // The interrupt from onStop arrives here as InterruptedException, so each stop
                    // is also recorded through SavingCaughtException.
                    e.printStackTrace();
                    SavingCaughtException savingCaughtException = new SavingCaughtException(getActivity());
                    savingCaughtException.saveErrorMessage(e.toString());
                }
            }
        };

        sleeper.start();                  // start thread


        return view;
    }

    private void setParams() {
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value.
        TRANSITION_TIME = Integer.parseInt(getArguments().getString("TransitionTime"));
        PRESENTATION = getArguments().getString("presentation");
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
    }

    /**
     * Fades the view out, decodes the file at full size in RGB_565 when the fade ends, sets it and
     * fades back in, so the old image stays visible until it has faded away.
     */
    public void ImageViewAnimatedChange(Context c, final ImageView v, final String absolutePath) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                // This decode runs on the UI thread inside the animation callback; an unreadable
                // file yields null, which leaves the view empty.
                Bitmap bmp = BitmapFactory.decodeFile(absolutePath, options);
                v.setImageBitmap(bmp);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    @Override
    public void onStop() {
        // Signals the slide thread to stop and wakes it from its current sleep.
        endThread = true;
        // Requires onCreateView to have run, since sleeper is only created there.
        sleeper.interrupt();
        if(myBitmap != null){
            myBitmap.recycle();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the base Fragment's private child fragment manager field by reflection;
            // failure is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
