/*
 * Launches on one answer of one presentation and checks the zones ZoneMaker builds. The checks
 * cover item rotation, image decoding and scale types, how video files become ExoPlayer media
 * sources, crop sizing and rotation, and what stopping the screen does to bitmaps and players.
 * player(zones) writes the answer, launches, and waits for the zone with the last id. zoneChild,
 * player(int) and image(int) then read the content view on top of a zone. Media for each test is
 * first copied into Content, except the one image that must come over the network.
 */
package com.melvovan.avsignapp.podium;

import static com.melvovan.avsignapp.testing.Answers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.testing.Host;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Zones and their content as ZoneMaker builds them from a portal answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ZoneContentTest {
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;
    private final File content = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Content");

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /** Launches on one answer of one presentation with these zones and waits for the zone with the last id. */
    private MainActivity player(String... zones) throws Exception {
        // The presentation lasts 60 s, so it does not rotate during a test.
        write(run.getRoot(), "01.json", answer(always(presentation(60, "", false, zones))));
        host = new Host(run.getRoot());
        host.launch();
        // Zone views get ids 1..n in ascending ZIndex. Each test gives its zones ZIndex 1, 2, 3...
        // in order, so the zone with id zones.length is the last one built.
        host.runUntil(() -> host.current() instanceof MainActivity && zoneChild(zones.length) != null, 20000, "the zones");
        return (MainActivity) host.current();
    }

    /** The content view shown in the zone with this id, or null. */
    private View zoneChild(int id) {
        FrameLayout zone = host.current().findViewById(id);
        // The last child is the content drawn on top, that is, the item shown now. A zone with no
        // children yet gives null.
        return zone == null || zone.getChildCount() == 0 ? null : zone.getChildAt(zone.getChildCount() - 1);
    }

    private SimpleExoPlayer player(int zone) {
        View shown = zoneChild(zone);
        PlayerView view = shown == null ? null : shown.findViewById(R.id.video_view_epv);
        // The cast exposes getMediaSource, getVolume and isReleased for the checks below.
        return view == null ? null : (SimpleExoPlayer) view.getPlayer();
    }

    private ImageView image(int zone) {
        View shown = zoneChild(zone);
        return shown == null ? null : shown.findViewById(R.id.image_iv);
    }

    @Test
    public void zoneRotatesByDurationAndWaitsForTheEndOfAMinusOneVideo() throws Exception {
        media(content, "harbour.png", "loop.mp4");
        // The image item lasts 1 s, and the video item's -1 duration makes it play until it ends.
        player(zone("mixed", 0, 0, 320, 180, 1, item(2, 1, "Fit", "harbour.png"), item(1, -1, "Fit", "loop.mp4")));
        assertNotNull(image(1));
        long shown = SystemClock.uptimeMillis();
        host.runUntil(() -> player(1) != null, 10000, "the video");
        // The image's 1 s, with 100 ms of slack.
        assertTrue(SystemClock.uptimeMillis() - shown >= 900);
        // Not looping: played once through, the zone moves on when the player reports ENDED.
        assertTrue(player(1).getMediaSource() instanceof ConcatenatingMediaSource);
        shown = SystemClock.uptimeMillis();
        host.runUntil(() -> image(1) != null, 20000, "the image again");
        // The image comes back no sooner than the video's full unclipped length, so the -1 item
        // was not cut short.
        assertTrue(SystemClock.uptimeMillis() - shown >= SimpleExoPlayer.UNCLIPPED_DURATION_MS);
    }

    private static int[] size(ImageView view) {
        // Reads the size of the decoded bitmap, not of the view.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return new int[] {bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void imageZonesScaleTheDownloadedFileOrLoadTheUrl() throws Exception {
        media(content, "harbour.png", "sunset.png", "backdrop.png");
        // evening.png is placed only in the run folder's media, not in Content, so the fourth zone
        // must fetch it over the network.
        media(new File(run.getRoot(), "media"), "evening.png");
        // Resolution 320*180: a zone wider than 16:9 keeps its width, a narrower one its height;
        // a zone larger than the image (by summed sides) decodes the file at its own 64x36.
        player(zone("fit", 0, 0, 160, 60, 1, item(2, 9, "Fit", "harbour.png")),
                zone("crop", 200, 0, 60, 80, 2, item(2, 9, "Crop", "sunset.png")),
                zone("stretch", 300, 0, 600, 400, 3, item(2, 9, "Stretch", "backdrop.png")),
                zone("url", 0, 400, 200, 100, 4, item(2, 9, "Fit", "evening.png")));
        // Worked sizes for a 320x180 image: the 160x60 zone is wider than 16:9, so the width of
        // 160 is kept and the height becomes 90. The 60x80 zone is narrower, so the height of 80
        // is kept and the width becomes 320*80/180 = 142. The 600x400 stretch zone exceeds 64+36,
        // so backdrop.png is decoded at its own size.
        assertEquals("160x90", size(image(1))[0] + "x" + size(image(1))[1]);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image(1).getScaleType());
        assertEquals("142x80", size(image(2))[0] + "x" + size(image(2))[1]);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image(2).getScaleType());
        assertEquals("64x36", size(image(3))[0] + "x" + size(image(3))[1]);
        assertEquals(ImageView.ScaleType.FIT_XY, image(3).getScaleType());
        // Stopped and started again with the same views, the shown bitmap is still there to draw.
        host.controller().pause().stop();
        host.controller().restart().resume();
        // After stop and restart the same ImageView is drawn again, so its bitmap must not have
        // been recycled.
        assertFalse(((BitmapDrawable) image(3).getDrawable()).getBitmap().isRecycled());
        host.runUntil(() -> image(4).getDrawable() != null, 10000, "Picasso's image");
        // The fetch is confirmed by the recorded request for that path.
        assertTrue(host.standIn.calls.stream().anyMatch(c -> c.path.equals("/media/evening.png")));
    }

    @Test
    public void videoZonesPlayTheirFilesAsOnePlaylistAndCropSizesTheRoot() throws Exception {
        media(content, "clip.mp4", "loop.mp4");
        MainActivity a = player(zone("single", 0, 0, 320, 180, 1, item(1, 5, "Fit", "clip.mp4")),
                zone("playlist", 400, 0, 320, 180, 2, item(1, 4, "Fit", "clip.mp4"), item(1, -1, "Fit", "loop.mp4")),
                zone("missing", 800, 0, 320, 180, 3, item(1, -1, "Fit", "gone.mp4")),
                zone("crop", 0, 300, 400, 300, 4, item(1, -1, "Crop", "clip.mp4")));
        host.runUntil(() -> player(1).getPlaybackState() == Player.STATE_READY, 10000, "the video playing");
        assertEquals(0.5f, player(1).getVolume(), 0);
        // A single item loops on its own. Its 5 s duration becomes a ClippingMediaSource ending at
        // 5,000,000 µs, and its file comes from Content.
        MediaSource single = ((LoopingMediaSource) player(1).getMediaSource()).getMediaSource();
        assertEquals(5_000_000L, ((ClippingMediaSource) single).getEndPositionUs());
        assertTrue(((ExtractorMediaSource) ((ClippingMediaSource) single).getMediaSource()).getUri().getPath().endsWith("/Content/clip.mp4"));
        // Two items are concatenated inside one loop. The 4 s item is clipped, while the -1 item
        // is the bare extractor source.
        List<MediaSource> playlist = ((ConcatenatingMediaSource) ((LoopingMediaSource) player(2).getMediaSource()).getMediaSource()).getMediaSources();
        assertEquals(4_000_000L, ((ClippingMediaSource) playlist.get(0)).getEndPositionUs());
        assertTrue(((ExtractorMediaSource) playlist.get(1)).getUri().getPath().endsWith("/Content/loop.mp4"));
        assertNull(player(3));
        // A file that is not in Content gets no player; the loading layout stays visible instead.
        assertEquals(View.VISIBLE, zoneChild(3).findViewById(R.id.loading_video_ll).getVisibility());
        // Crop covers the 400x300 zone with the 16:9 video: 533x300 (+1), turned: 400x711 laid out as 712x401.
        View root = zoneChild(4).findViewById(R.id.video_view_root_content_rl);
        assertEquals("534x301", root.getLayoutParams().width + "x" + root.getLayoutParams().height);
        // The new answer's true flag turns the screen, and it has one zone, which now gets id 1.
        // The old zones 2 to 4 disappear.
        a.prepare(new JSONObject(answer(always(presentation(60, "", true, zone("crop", 0, 300, 400, 300, 4, item(1, -1, "Crop", "clip.mp4")))))));
        host.runUntil(() -> zoneChild(2) == null && player(1) != null, 10000, "the turned zone");
        root = zoneChild(1).findViewById(R.id.video_view_root_content_rl);
        assertEquals("712x401", root.getLayoutParams().width + "x" + root.getLayoutParams().height);
        // The turned zone's root is rotated 270° and laid out with the swapped 712x401 size.
        assertEquals(270f, root.getRotation(), 0);
        // Stopped, the looping player is released, not rebuilt; back again, it plays at the same size.
        SimpleExoPlayer shown = player(1);
        host.controller().pause().stop();
        host.controller().restart().resume();
        assertTrue(shown.isReleased());
        host.runUntil(() -> player(1) != null && player(1).getPlaybackState() == Player.STATE_READY, 5000, "the video again");
        // The size is checked again after the new player is ready, so the restart keeps the turned
        // layout.
        assertEquals("712x401", root.getLayoutParams().width + "x" + root.getLayoutParams().height);
    }

    @Test
    public void anItemChangeStillQueuedWhenTheScreenGoesIsDropped() throws Exception {
        media(content, "harbour.png", "sunset.png");
        player(zone("a", 0, 0, 320, 180, 1, item(2, 1, "Fit", "harbour.png"), item(2, 1, "Fit", "sunset.png")));
        // A real sleep is used, because the zone's thread runs outside Robolectric's looper and
        // needs wall-clock time to post its next item.
        Thread.sleep(1500); // the zone's thread has posted its next item
        host.controller().pause().stop().destroy();
        // The queued item change runs against the destroyed screen. There is no assertion: the
        // test passes when this throws nothing.
        host.runFor(300);
    }

    @Test
    public void zonesWhoseVideosEndTogetherEachGoOn() throws Exception {
        media(content, "harbour.png", "loop.mp4");
        // Both zones play the same video and so reach ENDED together. Each must still move on to
        // its own image.
        player(zone("a", 0, 0, 320, 180, 1, item(1, -1, "Fit", "loop.mp4"), item(2, 9, "Fit", "harbour.png")),
                zone("b", 400, 0, 320, 180, 2, item(1, -1, "Fit", "loop.mp4"), item(2, 9, "Fit", "harbour.png")));
        host.runUntil(() -> image(1) != null && image(2) != null, 20000, "both images");
    }
}
