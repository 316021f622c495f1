/*
 * Checks that the YouTube widget turns a comma-separated list of links in several forms into video
 * ids and plays them in list order, going back to the first after the last. The test writes one
 * answer for a single zone into the temporary run folder and launches Host on it. It then finds
 * the widget's player view and records each video id it loads until six have been seen.
 */
package com.melvovan.avsignapp;

import static com.melvovan.avsignapp.WidgetJson.answer;
import static com.melvovan.avsignapp.WidgetJson.shown;
import static com.melvovan.avsignapp.WidgetJson.widget;
import static com.melvovan.avsignapp.WidgetJson.write;
import static com.melvovan.avsignapp.WidgetJson.zone;
import static org.junit.Assert.assertEquals;

import com.melvovan.avsignapp.podium.fragment.content.YouTubeWidget;
import com.melvovan.avsignapp.testing.Host;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class YouTubeWidgetTest {
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    @Test
    public void linksPlayInALoopByTheirVideoIds() throws Exception {
        // The links cover a watch URL with a time parameter, a short link, a mobile embed URL with
        // a query, a v parameter placed after another parameter, and a bare id, followed by a
        // trailing comma.
        write(run.getRoot(), answer(false, new String[0], zone(1, 640, 360, widget(1, "youtube", 600, "volume", "30", "url",
                "https://www.youtube.com/watch?v=aaa111&t=5,youtu.be/bbb_222,https://m.youtube.com/embed/ccc333?rel=0,"
                        + "http://youtube.com/watch?feature=share&v=ddd444,eee-555,"))));
        host = new Host(run.getRoot());
        host.launch();
        // The widget's fragment view holds the player view that is read for the current video id.
        YouTubePlayerView player = shown(host, 1, YouTubeWidget.class).getView().findViewById(R.id.youtube_player_view);
        List<String> ids = new ArrayList<>();
        // Each stand-in video ends after 5 s and the next link loads; after the last comes the first.
        host.runUntil(() -> {
            String id = player.getVideoId();
            // Only a change of id is recorded, so reading the same video again does not add it
            // twice, and null is skipped because no video has loaded yet. Six entries are the five
            // links plus the return to the first.
            if (id != null && (ids.isEmpty() || !ids.get(ids.size() - 1).equals(id))) ids.add(id);
            return ids.size() == 6;
        }, 60000, "six videos");
        assertEquals("[aaa111, bbb_222, ccc333, ddd444, eee-555, aaa111]", ids.toString());
    }
}
