/*
 * Hides the system bars on an activity's window by setting system UI flags on its decor view.
 * setFullscreen picks the flag set by API level, and registerSystemUiVisibility reapplies it
 * whenever the bars come back, so calling both keeps the screen fullscreen.
 */
package com.melvovan.avsignapp.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Handles the call to hide navbar.
 */
public class FullscreenUtils {
    private Activity activity;
    public FullscreenUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Turn on fullscreen
     */
    public void setFullscreen() {
        // From KitKat on, sticky immersive mode also hides the navigation bar and keeps the layout
        // stable; older versions only hide the status bar.
        int newUiOptions = isImmersiveAvailable()
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        this.activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private static boolean isImmersiveAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void registerSystemUiVisibility() {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Reapplies the flags once the fullscreen flag has been cleared, for example
                    // after the user reveals the bars.
                    setFullscreen();
                }
            }
        });
    }
}
