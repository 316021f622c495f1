package com.melvovan.avsignapp.podium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.melvovan.avsignapp.standin.AwsStandIn;
import com.melvovan.avsignapp.testing.Host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** IsPreview: the screen and the video zones' frames stacked into files/PLAYERID.jpg and uploaded to S3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreenPreviewTest {
    private static final String PLAYER_ID = "5f3a9c0e1b2d4e6f"; // the device's ANDROID_ID (Host)
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    /**
     * The sample run stubs/runs/preview (a presentation with an image zone and a video zone, then
     * IsPreview twice), its media already downloaded, so that the player starts at once.
     */
    private void startPreviewRun(boolean withVideo) throws IOException {
        Path from = new File("stubs/runs/preview/portal").toPath();
        Files.createDirectories(run.getRoot().toPath().resolve("portal"));
        try (Stream<Path> files = Files.list(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String json = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                if (!withVideo) json = json.replaceAll("(?s)\"VideosList\": \\[.*?\\]", "\"VideosList\": []");
                Files.write(run.getRoot().toPath().resolve("portal/" + p.getFileName()), json.getBytes(StandardCharsets.UTF_8));
            }
        }
        host = new Host(run.getRoot());
        File content = new File(host.app.getFilesDir(), "Content");
        content.mkdirs();
        for (String name : withVideo ? new String[] {"harbour.png", "sunset.png", "intro.mp4"} : new String[] {"harbour.png", "sunset.png"}) {
            Files.copy(new File("stubs/runs/preview/media", name).toPath(), new File(content, name).toPath());
        }
        host.launch();
    }

    @After
    public void tearDown() {
        if (host != null) host.close(); // destroys TransferService (its thread pool and database)
    }

    private File previewFile() {
        return new File(host.app.getFilesDir(), PLAYER_ID + ".jpg");
    }

    private int jpegHeight(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight();
    }

    @Test
    public void previewStacksTheScreenAndTheVideoFrameAndEachPreviewReplacesTheUpload() throws IOException {
        startPreviewRun(true);
        AwsStandIn s3 = host.standIn.aws;
        File stored = s3.file("example-bucket", "preview-screenshots/" + PLAYER_ID + ".jpg");
        host.runUntil(() -> s3.stored.size() == 1, 90_000, "the first upload");
        byte[] first = Files.readAllBytes(previewFile().toPath());
        // The screen (1280x720) on top of the video zone's frame, taken at half its size (640x720 -> 320x360).
        assertEquals(720 + 360, jpegHeight(first));
        assertArrayEquals(first, Files.readAllBytes(stored.toPath()));
        host.runUntil(() -> s3.stored.size() == 2, 60_000, "the second upload");
        byte[] second = Files.readAllBytes(previewFile().toPath());
        assertEquals(720 + 360, jpegHeight(second));
        assertArrayEquals(second, Files.readAllBytes(stored.toPath()));
        assertEquals(stored, s3.stored.get(1));
        assertEquals(1, stored.getParentFile().list().length);
    }

    @Test
    public void aVideoZoneWithoutAFrameIsSkipped() throws IOException {
        startPreviewRun(false); // the video is neither listed nor there: its zone has no player, so no frame
        host.runUntil(() -> host.standIn.aws.stored.size() == 1, 90_000, "the upload");
        byte[] jpeg = Files.readAllBytes(previewFile().toPath());
        assertEquals(720, jpegHeight(jpeg));
        assertArrayEquals(jpeg, Files.readAllBytes(host.standIn.aws.stored.get(0).toPath()));
    }
}
