package com.melvovan.avsignapp.podium;

import static com.melvovan.avsignapp.testing.Answers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.testing.Host;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player's jobs 7, 8, 10 and 12, from the launcher on portal answers of a run folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    private final File content = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Content");

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /** Launches on these portal answers (01.json, 02.json, ... or NAME@N.json names given) and waits for the player. */
    private MainActivity player(String... answers) throws Exception {
        for (int i = 0; i < answers.length; i++) {
            String name = answers[i].startsWith("{") ? String.format("%02d.json", i + 1) : answers[i].substring(0, answers[i].indexOf('{'));
            write(run.getRoot(), name, answers[i].substring(answers[i].indexOf('{')));
        }
        host = new Host(run.getRoot());
        host.launch();
        host.runUntil(() -> host.current() instanceof MainActivity, 20000, "the player");
        return (MainActivity) host.current();
    }

    private static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void firstAnswerBuildsEachZoneAndShowsItsFirstItem() throws Exception {
        media(content, "harbour.png", "clip.mp4");
        // JSON order is not z-order: the zones are built in ascending ZIndex.
        MainActivity a = player(answer(always(presentation(30, "", false,
                zone("video", 700, 20, 560, 300, 5, item(1, 6, "Fit", "clip.mp4")),
                zone("image", 10, 20, 600, 400, 2, item(2, 6, "Fit", "harbour.png"))))));
        host.runUntil(() -> view(a, 2) != null && ((PlayerView) a.findViewById(R.id.video_view_epv)) != null
                && ((ImageView) a.findViewById(R.id.image_iv)) != null, 10000, "both zones");
        View image = view(a, 1), video = view(a, 2);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) image.getLayoutParams();
        assertEquals("600x400 at 10,20", p.width + "x" + p.height + " at " + p.leftMargin + "," + p.topMargin);
        assertEquals(2f, image.getElevation(), 0);
        p = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals("560x300 at 700,20", p.width + "x" + p.height + " at " + p.leftMargin + "," + p.topMargin);
        assertEquals(5f, video.getElevation(), 0);
        assertNotNull(((ImageView) image.findViewById(R.id.image_iv)).getDrawable());
        assertNotNull(((PlayerView) video.findViewById(R.id.video_view_epv)).getPlayer());
        host.runFor(6000);
        for (org.robolectric.android.controller.ActivityController<?> c : host.activities) System.out.println("act " + c.get() + " " + c.get().isDestroyed() + " " + c.getIntent());
        for (com.melvovan.avsignapp.standin.StandIn.Call c : host.standIn.portal.polls) System.out.println("poll " + c.host + " " + c.query("PlayerTime"));
        System.out.println("polls " + host.standIn.portal.polls.size() + " activities " + host.activities.size());
    }
}
