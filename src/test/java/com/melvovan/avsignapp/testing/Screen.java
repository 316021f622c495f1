package com.melvovan.avsignapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melvovan.avsignapp.podium.fragment.content.AVInput.CameraPreview;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** What the screen shows, as text lines and as a PNG. */
public final class Screen {
    private Screen() {}

    /** The shown texts and web views of the activity's window and of a showing dialog. */
    public static List<String> describe(Activity activity) {
        List<String> out = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.add("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
        }
        return out;
    }

    private static void walk(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add("text: " + ((TextView) v).getText().toString().replace('\n', ' '));
        } else if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
            String shown = data != null ? data.data : web.getLastLoadedUrl();
            out.add("web: " + (shown == null ? "" : shown.replaceAll("\\s+", " ")));
        } else if (v instanceof PlayerView && ((PlayerView) v).getPlayer() != null) {
            SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) v).getPlayer();
            out.add("video: state " + player.getPlaybackState() + ", volume " + player.getVolume() + ", " + player.getMediaSource().getClass().getSimpleName());
        } else if (v instanceof CameraPreview) {
            Camera camera = ReflectionHelpers.getField(v, "mCamera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            out.add("camera: " + (shadowOf(camera).isPreviewing() ? "preview " : "no preview ") + size.width + "x" + size.height);
        } else if (v instanceof YouTubePlayerView) {
            out.add("youtube: " + ((YouTubePlayerView) v).getVideoId());
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            out.add("image: " + v.getResources().getResourceEntryName(v.getId()) + " " + v.getWidth() + "x" + v.getHeight());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void save(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
