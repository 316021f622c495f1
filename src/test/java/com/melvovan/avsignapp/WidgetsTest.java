/*
 * Robolectric tests that launch the app through Host against a portal answer built with
 * WidgetJson, then find each widget fragment in its zone with shown() and check its views,
 * players, receivers and timers. start() writes the answer into a fresh TemporaryFolder before
 * Host is created, and tearDown() closes Host and clears camera info so each test starts clean.
 * Several tests pause, stop, restart or destroy the activity through its ActivityController to
 * check lifecycle handling. Helpers at the end build small image and video files under the run
 * folder and read values out of views and WebView HTML.
 */
package com.melvovan.avsignapp;

import static com.melvovan.avsignapp.WidgetJson.answer;
import static com.melvovan.avsignapp.WidgetJson.shown;
import static com.melvovan.avsignapp.WidgetJson.widget;
import static com.melvovan.avsignapp.WidgetJson.write;
import static com.melvovan.avsignapp.WidgetJson.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melvovan.avsignapp.podium.fragment.content.AVInput.AVInputWidget;
import com.melvovan.avsignapp.podium.fragment.content.AVInput.CameraPreview;
import com.melvovan.avsignapp.podium.fragment.content.CalendarWidget;
import com.melvovan.avsignapp.podium.fragment.content.ClockWidget;
import com.melvovan.avsignapp.podium.fragment.content.HLSStreamWidget;
import com.melvovan.avsignapp.podium.fragment.content.PowerPointWidget;
import com.melvovan.avsignapp.podium.fragment.content.TickerWidget;
import com.melvovan.avsignapp.podium.fragment.content.VideoPlaylistWidget;
import com.melvovan.avsignapp.podium.fragment.content.WeatherWidget;
import com.melvovan.avsignapp.podium.fragment.content.WebWidget;
import com.melvovan.avsignapp.podium.fragment.content.YouTubeWidget;
import com.melvovan.avsignapp.testing.Host;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The 1280x720 dp landscape mdpi configuration makes one dp equal one px, so zone sizes in the
 * answer compare directly with pixel sizes in the assertions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * Each test gets a new temporary root as its run folder; png(), video() and the HLS test put
     * their files under it next to the portal answer.
     */
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    /**
     * The answer is written before Host is built, so it is on disk when launch() runs.
     */
    private void start(String answer) throws Exception {
        write(run.getRoot(), answer);
        host = new Host(run.getRoot());
        host.launch();
    }

    @After
    public void tearDown() {
        // host is still null when a test fails before start() or its own Host creation.
        if (host != null) host.close();
        // Clears camera info left by the camera tests, so one test's camera does not carry into
        // the next.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void clockShowsDigitalTimeAndDateOrAnalogBySize() throws Exception {
        start(answer(false, new String[0],
                zone(1, 240, 600, widget(1, "clock", 600, "type", "digital", "size", "medium", "foreColor", "#FF0000",
                        "bgStartColor", "#112233", "bgEndColor", "#445566")),
                zone(2, 400, 400, widget(1, "clock", 600, "type", "analog", "size", "small", "bgStartColor", "#000000", "bgEndColor", "#000000")),
                zone(3, 400, 400, widget(1, "clock", 600, "type", "analog", "size", "large", "bgStartColor", "#000000", "bgEndColor", "#000000")),
                zone(4, 400, 400, widget(1, "clock", 600, "type", "analog", "size", "medium", "bgStartColor", "#000000", "bgEndColor", "#000000"))));
        View digital = shown(host, 1, ClockWidget.class).getView();
        TextClock time = digital.findViewById(R.id.textClock);
        TextView date = digital.findViewById(R.id.date_tv);
        assertEquals(View.VISIBLE, digital.findViewById(R.id.digital_clock).getVisibility());
        assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(new Date()), date.getText().toString());
        assertEquals(Color.RED, time.getCurrentTextColor());
        // Scaled by the zone's smaller side, its width: 240 / 3 and 240 / 9 at mdpi.
        assertEquals(80f, time.getTextSize(), 0.01f);
        assertEquals(240f / 9, date.getTextSize(), 0.01f);
        GradientDrawable bg = (GradientDrawable) digital.findViewById(R.id.clock_root_rl).getBackground();
        assertEquals(Color.parseColor("#112233"), bg.getColors()[0]);
        assertEquals(Color.parseColor("#445566"), bg.getColors()[1]);
        // Expected analog sides for zones 2 to 4, which are small, large and medium in that order:
        // large fills the 400x400 zone with MATCH_PARENT, the others get fixed pixel sides.
        int[] sides = {149, ViewGroup.LayoutParams.MATCH_PARENT, 269};
        for (int z = 2; z <= 4; z++) {
            View analog = shown(host, z, ClockWidget.class).getView().findViewById(R.id.analogClock_fl);
            assertEquals(View.VISIBLE, analog.getVisibility());
            assertEquals(sides[z - 2], analog.getLayoutParams().width);
            assertEquals(sides[z - 2], analog.getLayoutParams().height);
        }
    }

    @Test
    public void clockListensForTheMinuteTickOnlyWhileResumed() throws Exception {
        start(answer(false, new String[0], zone(1, 240, 600, widget(1, "clock", 600, "type", "digital", "size", "medium",
                "foreColor", "#FF0000", "bgStartColor", "#112233", "bgEndColor", "#445566"))));
        shown(host, 1, ClockWidget.class);
        // The last ActivityController in host.activities is the activity that shows the widgets.
        ActivityController<?> player = host.activities.get(host.activities.size() - 1);
        player.pause();
        // After pause no MyDateChangeReceiver remains; after resume, pause, resume exactly one
        // does, so each resume registers it once and each pause removes it.
        assertEquals(0, dateReceivers());
        player.resume().pause().resume();
        assertEquals(1, dateReceivers());
    }

    /**
     * Counts receivers registered on the application whose receiver is a
     * ClockWidget.MyDateChangeReceiver.
     */
    private long dateReceivers() {
        return shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof ClockWidget.MyDateChangeReceiver).count();
    }

    @Test
    public void calenderShowsTheDateAndScalesTextInSmallZones() throws Exception {
        // Zone 2's smaller side is 120, so its text is scaled; zone 1's smaller side is 400 and
        // keeps the layout sizes.
        start(answer(false, new String[0],
                zone(1, 600, 400, widget(1, "calender", 600, "bgStartColor", "#000000", "bgEndColor", "#333333")),
                zone(2, 300, 120, widget(1, "calender", 600, "bgStartColor", "#000000", "bgEndColor", "#333333"))));
        View big = shown(host, 1, CalendarWidget.class).getView();
        View small = shown(host, 2, CalendarWidget.class).getView();
        Calendar now = Calendar.getInstance();
        // Weekday and month names are expected in English, whatever the default locale.
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(big, R.id.day_om_tv));
        assertEquals(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH), text(big, R.id.day_ow_tv));
        assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + ", " + now.get(Calendar.YEAR), text(big, R.id.month_year_tv));
        // A zone whose smaller side is 256 dp or more keeps the layout's sizes; 120 dp scales by 120 / that size.
        float layout = ((TextView) big.findViewById(R.id.day_om_tv)).getTextSize();
        // With the big zone's day text at L px, the small zone expects 140 * 120 / L for the day
        // and 30 * 120 / L for the weekday; if L were 140, that is 120 and about 25.7.
        assertEquals(140f * 120f / layout, ((TextView) small.findViewById(R.id.day_om_tv)).getTextSize(), 0.01f);
        assertEquals(30f * 120f / layout, ((TextView) small.findViewById(R.id.day_ow_tv)).getTextSize(), 0.01f);
    }

    @Test
    public void tickerPagesStaticTextAndEscapesTheMarquee() throws Exception {
        // Long enough to be wider than the 300-wide zone 1, which makes the static ticker page it
        // below.
        String lines = "Opening hours today are nine to five, the cafe on the second floor closes at four";
        start(answer(false, new String[0],
                zone(1, 300, 100, widget(1, "ticker", 600, "direction", "static", "lines", lines, "foreColor", "#00FF00",
                        "fontSize", "1", "textAlignment", "center", "backgroundOpacity", "40", "bgStartColor", "#000000",
                        "bgEndColor", "#FFFFFF", "WritingDirection", "ltr", "speed", "5")),
                zone(2, 600, 100, widget(1, "ticker", 600, "direction", "scroll", "lines", "Sale <b>&\"now\"",
                        "foreColor", "#0000FF", "fontSize", "2", "textAlignment", "left", "backgroundOpacity", "5",
                        "bgStartColor", "#000000", "bgEndColor", "#FFFFFF", "WritingDirection", "rtl", "speed", "6")),
                zone(3, 600, 100, widget(1, "ticker", 600, "direction", "static", "lines", "The lobby cafe closes at four today",
                        "foreColor", "#00FF00", "fontSize", "1", "textAlignment", "left", "backgroundOpacity", "40",
                        "bgStartColor", "#000000", "bgEndColor", "#FFFFFF", "WritingDirection", "ltr"))));
        View still = shown(host, 1, TickerWidget.class).getView();
        TextView text = still.findViewById(R.id.text_view_ticker);
        assertEquals(lines, text.getText().toString());
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        // fontSize 1 in a 100-high zone is expected to draw at 45 px, the size the zone 3 check
        // further down relies on.
        assertEquals(45f, text.getTextSize(), 0.01f);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRule(RelativeLayout.CENTER_HORIZONTAL));
        // backgroundOpacity 40 becomes alpha 102 on the gradient start colour, 40 % of 255.
        assertEquals(102, Color.alpha(((GradientDrawable) still.getBackground()).getColors()[0]));
        // The scrolling ticker is a WebView filled through loadDataWithBaseURL; the data of its
        // last such call is checked.
        String marquee = shadowOf((WebView) shown(host, 2, TickerWidget.class).getView().findViewById(R.id.web_view_ticker))
                .getLastLoadDataWithBaseURL().data;
        // fontSize 2 maps to font size 7 and foreColor is copied into the FONT tag.
        assertTrue(marquee, marquee.contains("<FONT COLOR=\"#0000FF\" face=\"verdana\" size=\"7\">"));
        // rtl writing direction gives marquee direction left, speed 6 becomes scrollamount, and
        // the line's <, >, & and quotes turn into HTML entities.
        assertTrue(marquee, marquee.contains("direction=\"left\" scrollamount=\"6\">Sale &lt;b&gt;&amp;&quot;now&quot;</marquee>"));
        // backgroundOpacity 5 becomes alpha 13 (0x0d): 5 % of 255 is 12.75, rounded up.
        assertEquals(0x0d, Color.alpha(((GradientDrawable) shown(host, 2, TickerWidget.class).getView().getBackground()).getColors()[1]));
        // Wider than the zone: the timer shows the lines page by page (first after 10 s, then every 5 s).
        WebView pages = still.findViewById(R.id.web_view_ticker);
        List<String> seen = new ArrayList<>();
        host.runUntil(() -> {
            String page = shadowOf(pages).getLastLoadDataWithBaseURL() == null ? null : page(shadowOf(pages).getLastLoadDataWithBaseURL().data);
            // A page is added only when it differs from the last one recorded, so repeated loads
            // of the same page count once.
            if (page != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(page))) seen.add(page);
            return seen.size() == 2;
        }, 40000, "two pages");
        assertEquals(View.VISIBLE, pages.getVisibility());
        // Joined, the two pages must be a prefix of the lines, and the first must not be empty, so
        // the text is split in order with nothing lost at the seam.
        assertTrue(seen.toString(), lines.startsWith(seen.get(0) + seen.get(1)) && !seen.get(0).isEmpty());
        // Measured at the 45 px it is drawn with, text wider than its zone only at that size is paged too.
        assertNotNull(shadowOf((WebView) shown(host, 3, TickerWidget.class).getView().findViewById(R.id.web_view_ticker)).getLastLoadDataWithBaseURL());
        // Stopped and started again, it goes on paging.
        ActivityController<?> player = host.activities.get(host.activities.size() - 1);
        player.pause().stop();
        host.runFor(1000);
        // The page on screen after a second of being stopped is remembered; after restart and
        // resume a different page must load within 20000.
        String last = page(shadowOf(pages).getLastLoadDataWithBaseURL().data);
        player.restart().resume();
        host.runUntil(() -> !page(shadowOf(pages).getLastLoadDataWithBaseURL().data).equals(last), 20000, "the next page");
    }

    @Test
    public void webLoadsTheUrlTransparentWhenAsked() throws Exception {
        start(answer(false, new String[0],
                zone(1, 640, 360, widget(1, "web", 600, "url", "https://pages.example/web/menu.html", "bg_transparent", "true"))));
        // WebWidget's root view is a ViewGroup whose first child is the WebView.
        WebView clear = (WebView) ((ViewGroup) shown(host, 1, WebWidget.class).getView()).getChildAt(0);
        assertEquals("https://pages.example/web/menu.html", shadowOf(clear).getLastLoadedUrl());
        // bg_transparent true gives the WebView a transparent background colour.
        assertEquals(Color.TRANSPARENT, shadowOf(clear).getBackgroundColor());
    }

    @Test
    public void powerpointShowsSlidesInTurnFromFilesElseThroughPicasso() throws Exception {
        // Images of 8x2 and 2x8 pixels, so slides are told apart by bitmap width.
        png("slides/wide.png", 8, 2);
        png("slides/tall.png", 2, 8);
        start(answer(false, new String[]{"https://cdn.example/slides/wide.png"},
                zone(1, 640, 360, widget(1, "powerpoint", 600, "presentation",
                        "https://cdn.example/slides/wide.png,https://cdn.example/slides/tall.png", "TransitionTime", "2"))));
        ImageView image = shown(host, 1, PowerPointWidget.class).getView().findViewById(R.id.image_iv);
        List<String> slides = new ArrayList<>();
        // Each time the bitmap width or drawable class changes, the pair is recorded, until three
        // slides are seen.
        host.runUntil(() -> {
            String w = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()
                    + " " + image.getDrawable().getClass().getSimpleName() : null;
            if (w != null && (slides.isEmpty() || !slides.get(slides.size() - 1).equals(w))) slides.add(w);
            return slides.size() == 3;
        }, 30000, "three slides");
        // wide.png from files/Content, tall.png (not downloaded) through Picasso, then wide.png again.
        assertEquals("[8 BitmapDrawable, 2 PicassoDrawable, 8 BitmapDrawable]", slides.toString());
    }

    @Test
    public void playlistPlaysOnceThenTheZoneGoesOnOrLoops() throws Exception {
        video("media/a.mp4");
        video("media/b.mp4");
        // Per-clip durations 1,2 in seconds become ClippingMediaSource ends of 1_000_000 and
        // 2_000_000 microseconds, checked below; the item's -1 makes zone 1 wait for the playlist.
        String once = widget(1, "playlist", -1, "Resolution", "320*180,320*180",
                "url", "https://cdn.example/media/a.mp4,https://cdn.example/media/b.mp4", "duration", "1,2");
        start(answer(false, new String[]{"https://cdn.example/media/a.mp4", "https://cdn.example/media/b.mp4"},
                zone(1, 640, 360, once, widget(2, "calender", 600, "bgStartColor", "#000000", "bgEndColor", "#333333")),
                zone(2, 640, 360, widget(1, "playlist", 600, "Resolution", "320*180", "url", "https://cdn.example/media/b.mp4", "duration", "-1"))));
        SimpleExoPlayer first = player(shown(host, 1, VideoPlaylistWidget.class), R.id.video_playlist_epv);
        ConcatenatingMediaSource list = (ConcatenatingMediaSource) first.getMediaSource();
        assertEquals(2, list.getMediaSources().size());
        assertEquals(1_000_000L, ((ClippingMediaSource) list.getMediaSources().get(0)).getEndPositionUs());
        assertEquals(2_000_000L, ((ClippingMediaSource) list.getMediaSources().get(1)).getEndPositionUs());
        SimpleExoPlayer looping = player(shown(host, 2, VideoPlaylistWidget.class), R.id.video_playlist_epv);
        assertTrue(looping.getMediaSource() instanceof LoopingMediaSource);
        // The playlist's end (after 3 s) ends the zone's -1 wait: the next item shows.
        shown(host, 1, CalendarWidget.class);
        // Zone 2 still holds its looping playlist after zone 1 has moved on.
        assertTrue(host.current().getFragmentManager().findFragmentById(2) instanceof VideoPlaylistWidget);
        // Stopped, the looping player is released, not rebuilt; back again, the playlist plays anew.
        host.controller().pause().stop();
        host.controller().restart().resume();
        assertTrue(looping.isReleased());
        // The player is looked up again on each poll, since the released one is not reused, and it
        // must reach STATE_READY within 5000.
        host.runUntil(() -> player(shown(host, 2, VideoPlaylistWidget.class), R.id.video_playlist_epv) != null
                && player(shown(host, 2, VideoPlaylistWidget.class), R.id.video_playlist_epv).getPlaybackState() == Player.STATE_READY, 5000, "the playlist again");
    }

    @Test
    public void hlsStreamPlaysWhenItsFileIsThereElseTheLoaderShows() throws Exception {
        // Only index.m3u8 exists, holding just an #EXTM3U line; other.m3u8 is absent, so zone 2
        // shows the loader.
        File m3u8 = new File(run.getRoot(), "live/index.m3u8");
        m3u8.getParentFile().mkdirs();
        Files.write(m3u8.toPath(), "#EXTM3U\n".getBytes());
        start(answer(false, new String[]{"https://stream.example/live/index.m3u8"},
                zone(1, 640, 360, widget(1, "hlslivestream", 600, "url", "https://stream.example/live/index.m3u8", "volume", "40")),
                zone(2, 640, 360, widget(1, "hlslivestream", 600, "url", "https://stream.example/live/other.m3u8", "volume", "40"))));
        SimpleExoPlayer player = player(shown(host, 1, HLSStreamWidget.class), R.id.video_view_epv);
        assertEquals("https://stream.example/live/index.m3u8", ((HlsMediaSource) player.getMediaSource()).getUri().toString());
        // volume 40 on a 0 to 100 scale becomes a player volume of 0.4.
        assertEquals(0.4f, player.getVolume(), 0.001f);
        View missing = shown(host, 2, HLSStreamWidget.class).getView();
        assertEquals(View.VISIBLE, missing.findViewById(R.id.progress_loader).getVisibility());
        assertNull(((PlayerView) missing.findViewById(R.id.video_view_epv)).getPlayer());
        // Gone with its screen, its stopped player starts no reattach retry.
        host.controller().pause().stop().destroy();
        // No assertion follows: the test passes as long as advancing 300 after destroy throws
        // nothing.
        host.runFor(300);
    }

    /** A camera whose preview sizes include a 16:9 one and a closer but 4:3 one. */
    @Implements(Camera.class)
    public static class CameraWithSizes extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // The preview size list is replaced, not appended to, and only when 1920x1080 is
            // absent, so later getParameters calls keep the same list.
            if (!p.get("preview-size-values").contains("1920x1080")) p.set("preview-size-values", "1280x720,1920x1080,3840x2880");
            return p;
        }
    }

    @Test
    @Config(shadows = CameraWithSizes.class)
    public void avInputShowsTheCameraPreviewAtTheOptimalSize() throws Exception {
        start(answer(false, new String[0], zone(1, 640, 360, widget(1, "AvInput", 600))));
        AVInputWidget widget = shown(host, 1, AVInputWidget.class);
        FrameLayout preview = widget.getView().findViewById(R.id.camera_preview);
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        // The camera is read from the private field meraCamera by reflection, so renaming that
        // field breaks this test.
        Field field = AVInputWidget.class.getDeclaredField("meraCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(widget);
        // The 16:9 size nearest to 2160 lines wins over the 4:3 one that is nearer.
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        // The shown surface starts the preview.
        host.runUntil(() -> shadowOf(camera).isPreviewing(), 5000, "the preview");
        // Paused and resumed (the screen off and on), it keeps its camera.
        host.controller().pause().resume();
        assertFalse(shadowOf(camera).isReleased());
    }

    @Test
    public void avInputWithoutCameraStaysEmpty() throws Exception {
        write(run.getRoot(), answer(false, new String[0], zone(1, 640, 360, widget(1, "AvInput", 600))));
        host = new Host(run.getRoot());
        // Unlike start(), camera info is cleared after Host is built but before launch, so the
        // widget finds no camera and adds no preview.
        ShadowCamera.clearCameraInfo(); // a device without one
        host.launch();
        assertEquals(0, ((FrameLayout) shown(host, 1, AVInputWidget.class).getView().findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void rotatedWidgetsTurnWithTheZoneSidesSwapped() throws Exception {
        video("media/a.mp4");
        // With IsRotate true and every zone 400x200, each widget's root is expected turned 270
        // degrees and sized 200 wide by 400 high.
        start(answer(true, new String[]{"https://cdn.example/media/a.mp4"},
                zone(1, 400, 200, widget(1, "clock", 600, "type", "analog", "size", "small", "bgStartColor", "#000000", "bgEndColor", "#000000")),
                zone(2, 400, 200, widget(1, "calender", 600, "bgStartColor", "#000000", "bgEndColor", "#000000")),
                zone(3, 400, 200, widget(1, "ticker", 600, "direction", "static", "lines", "Hi", "foreColor", "#FFFFFF", "fontSize", "0",
                        "textAlignment", "left", "backgroundOpacity", "100", "bgStartColor", "#000000", "bgEndColor", "#000000")),
                zone(4, 400, 200, widget(1, "web", 600, "url", "https://pages.example/web/menu.html")),
                zone(5, 400, 200, widget(1, "youtube", 600, "url", "https://youtu.be/abc,", "volume", "0")),
                zone(6, 400, 200, widget(1, "hlslivestream", 600, "url", "https://stream.example/live/x.m3u8", "volume", "0")),
                zone(7, 400, 200, widget(1, "playlist", 600, "Resolution", "320*180", "url", "https://cdn.example/media/a.mp4", "duration", "-1")),
                zone(8, 400, 200, widget(1, "weather", 600, "cities", "null", "scale", "C", "foreColor", "#FFFFFF",
                        "bgStartColor", "#000000", "bgEndColor", "#000000"))));
        turned(shown(host, 1, ClockWidget.class), R.id.clock_root_rl, 0);
        turned(shown(host, 2, CalendarWidget.class), R.id.calender_root_rl, 0);
        turned(shown(host, 3, TickerWidget.class), R.id.rotate_ticker_rl, 0);
        turned(shown(host, 4, WebWidget.class), 0, 0);
        turned(shown(host, 5, YouTubeWidget.class), R.id.root_youtube, 0);
        turned(shown(host, 6, HLSStreamWidget.class), R.id.HLS_view_root_content_rl, 0);
        // The playlist root is expected one pixel larger on each side, passed as extra.
        turned(shown(host, 7, VideoPlaylistWidget.class), R.id.video_playlist_root_content_rl, 1);
        turned(shown(host, 8, WeatherWidget.class), R.id.weather_root_rl, 0);
    }

    private static void turned(Fragment widget, int root, int extra) {
        // root 0 means the fragment view's first child is taken instead of an id lookup, as for
        // WebWidget.
        View v = root == 0 ? ((ViewGroup) widget.getView()).getChildAt(0) : widget.getView().findViewById(root);
        // The widget class name is the assertion message, so a failure shows which widget was not
        // turned.
        assertEquals(widget.getClass().getSimpleName(), 270f, v.getRotation(), 0f);
        assertEquals(widget.getClass().getSimpleName(), 200 + extra, v.getLayoutParams().width);
        assertEquals(widget.getClass().getSimpleName(), 400 + extra, v.getLayoutParams().height);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text between scrollamount="0"> and </marquee>, or null when the HTML has no
     * marquee with that speed; scrollamount="0">Opening hours</marquee> gives Opening hours.
     */
    private static String page(String html) {
        int start = html.indexOf("scrollamount=\"0\">");
        return start < 0 ? null : html.substring(start + "scrollamount=\"0\">".length(), html.indexOf("</marquee>"));
    }

    /**
     * Gives null when the PlayerView has no player yet, which the waits above test for.
     */
    private static SimpleExoPlayer player(Fragment widget, int id) {
        return (SimpleExoPlayer) ((PlayerView) widget.getView().findViewById(id)).getPlayer();
    }

    /**
     * Writes a blank w by h RGB PNG under the run folder, creating its parent folders.
     */
    private void png(String path, int w, int h) throws Exception {
        File f = new File(run.getRoot(), path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    /**
     * Writes the same eight fixed bytes to the given path under the run folder, creating its
     * parent folders.
     */
    private void video(String path) throws Exception {
        File f = new File(run.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }
}
