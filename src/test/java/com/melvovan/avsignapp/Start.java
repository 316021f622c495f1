/*
 * Drives the app launched by Host in real time for a chosen number of seconds, advancing it with
 * host.step() in 10 ms slices. At each 3-second mark it prints the current activity, any new
 * toast, the screen description, the files/Content listing and the portal poll count, then saves a
 * PNG of the screen. Uploads added to host.standIn.aws.stored since the last mark are re-encoded
 * as numbered PNG copies. Host is opened in try-with-resources, so it is closed even when the loop
 * throws.
 */
package com.melvovan.avsignapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.melvovan.avsignapp.testing.Host;
import com.melvovan.avsignapp.testing.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric against the stand-ins of a run folder
 * (mvn -B test -Dtest=Start -Drun=stubs/runs/registration -Dseconds=60). Every 3 seconds it
 * prints what the screen shows and saves it as target/start/NNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Start {

    @Test
    public void run() throws Exception {
        // The run folder and duration come from system properties with defaults, so -Drun and
        // -Dseconds override them; a non-numeric seconds value makes parseLong throw before Host
        // is created.
        File folder = new File(System.getProperty("run", "stubs/runs/registration"));
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        try (Host host = new Host(folder)) {
            host.launch();
            // Counts of toasts and uploads already printed, so each mark reports only what is new
            // since the previous one.
            int shownToasts = 0, shownUploads = 0;
            long start = System.currentTimeMillis();
            // Shots fall at 0, 3, 6 s and so on while shot * 3 stays within seconds; with 60 that
            // is 21 shots, 0 through 20. Shot 0's deadline has already passed, so it is taken
            // right after launch.
            for (int shot = 0; shot * 3 <= seconds; shot++) {
                while (System.currentTimeMillis() < start + shot * 3000L) {
                    try {
                        host.step();
                    } catch (RuntimeException e) { // on a device it reaches the default handler
                        // Stepping exceptions go to the default uncaught-exception handler with
                        // the main looper's thread, so the app's own crash handling runs instead
                        // of this loop ending.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
                    }
                    Thread.sleep(10);
                }
                Activity activity = host.current();
                System.out.println("== " + (shot * 3) + " s: " + (activity == null ? "no activity" : activity.getClass().getSimpleName()));
                if (ShadowToast.shownToastCount() > shownToasts) {
                    shownToasts = ShadowToast.shownToastCount();
                    System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                }
                // Without an activity there is nothing to describe or capture, so the rest of this
                // shot is skipped and the upload counter waits for a later shot.
                if (activity == null) continue;
                for (String line : Screen.describe(activity)) System.out.println("   " + line);
                // list() gives null when the folder does not exist, printed as [].
                String[] content = new File(activity.getFilesDir(), "Content").list();
                System.out.println("   files/Content: " + (content == null ? "[]" : Arrays.toString(content)));
                System.out.println("   portal polls: " + host.standIn.portal.polls.size());
                File png = new File(String.format("target/start/%03d.png", shot));
                Screen.save(activity, png);
                System.out.println("   screen: " + png);
                // shownUploads indexes the next unreported upload and is incremented before the
                // copy is named, so copies are numbered from 1.
                while (shownUploads < host.standIn.aws.stored.size()) {
                    File upload = host.standIn.aws.stored.get(shownUploads++);
                    File copy = new File(String.format("target/start/upload-%d.png", shownUploads));
                    try (FileOutputStream out = new FileOutputStream(copy)) {
                        BitmapFactory.decodeFile(upload.getPath()).compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("   S3 stand-in stored: " + upload + " (as PNG: " + copy + ")");
                }
            }
        }
    }
}
