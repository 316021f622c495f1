/*
 * Launches the whole app through Host on portal answers written into a temporary run folder and
 * checks the player screen MainActivity. The checks cover zone placement and stacking,
 * presentation rotation, the back-key dialog, and how the flags of later polls act. They also
 * check that a reply arriving after the screen is destroyed is dropped. The player helper writes
 * the answer files, sets the device clock to 10:00, launches, and waits until MainActivity is the
 * current activity. Each test then advances time with runUntil and runFor and inspects views,
 * files and the portal polls recorded by host.standIn.
 */
package com.melvovan.avsignapp.podium;

import static com.melvovan.avsignapp.testing.Answers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melvovan.avsignapp.HexcodeActivity;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.testing.Host;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The player, from the launcher on portal answers of a run folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    /**
     * The files/Content folder where the tests place media through media(), and whose removal
     * marks a disk cleanup.
     */
    private final File content = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Content");

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    private static long at(int hour, int minute) {
        // Epoch milliseconds for a fixed day at the given hour and minute in the JVM's zone, so
        // that SystemClock and the schedule times compare on the same day.
        return LocalDateTime.of(2026, 3, 11, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Launches at 10:00 on these portal answers (01.json, ... or a NAME.json prefix; a bare name answers 503) and waits for the player. */
    private MainActivity player(String... answers) throws Exception {
        for (int i = 0; i < answers.length; i++) {
            int brace = answers[i].indexOf('{');
            String name = brace == 0 ? String.format("%02d.json", i + 1) : brace < 0 ? answers[i] : answers[i].substring(0, brace);
            write(run.getRoot(), name, brace < 0 ? "" : answers[i].substring(brace));
        }
        host = new Host(run.getRoot());
        // The clock is set before launch so that the first schedule choice already sees 10:00.
        SystemClock.setCurrentTimeMillis(at(10, 0));
        host.launch();
        host.runUntil(() -> host.current() instanceof MainActivity, 20000, "the player");
        return (MainActivity) host.current();
    }

    @Test
    public void firstAnswerBuildsEachZoneAndShowsItsFirstItem() throws Exception {
        media(content, "harbour.png", "clip.mp4");
        // The error is saved before launch. The last assertion expects the decoded ErrorMessage
        // query value of the first player poll to equal this whole string, including '&', '#' and
        // the spaces.
        new SavingCaughtException(RuntimeEnvironment.getApplication()).saveErrorMessage("java.io.FileNotFoundException: Q&A #2.mp4");
        // JSON order is not z-order: the zones are built in ascending ZIndex.
        MainActivity a = player(answer(always(presentation(30, "", false,
                zone("video", 700, 20, 560, 300, 5, item(1, 6, "Fit", "clip.mp4")),
                zone("image", 10, 20, 600, 400, 2, item(2, 6, "Fit", "harbour.png"))))));
        host.runUntil(() -> a.findViewById(R.id.video_view_epv) != null && a.findViewById(R.id.image_iv) != null, 10000, "both zones");
        // Zone views get ids in ascending ZIndex, so the image zone (ZIndex 2) is id 1 even though
        // it is listed second, and the video zone (ZIndex 5) is id 2.
        View image = a.findViewById(1), video = a.findViewById(2);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) image.getLayoutParams();
        assertEquals("600x400 at 10,20", p.width + "x" + p.height + " at " + p.leftMargin + "," + p.topMargin);
        // Elevation carries the ZIndex, 2 here and 5 for the video.
        assertEquals(2f, image.getElevation(), 0);
        p = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals("560x300 at 700,20", p.width + "x" + p.height + " at " + p.leftMargin + "," + p.topMargin);
        assertEquals(5f, video.getElevation(), 0);
        assertNotNull(((ImageView) image.findViewById(R.id.image_iv)).getDrawable());
        assertNotNull(((PlayerView) video.findViewById(R.id.video_view_epv)).getPlayer());
        host.runUntil(() -> playerPolls() > 0, 10000, "a poll");
        assertEquals("java.io.FileNotFoundException: Q&A #2.mp4", host.standIn.portal.polls.stream()
                .filter(c -> c.host.equals("www.player-portal.example")).findFirst().get().query("ErrorMessage"));
    }

    private static int zoneWidth(Activity a) {
        // Returns 0 while no zone with id 1 exists. The tests give each presentation a distinct
        // width (101, 102, 103, 201, 202) to tell which one is on screen.
        View zone = a.findViewById(1);
        return zone == null ? 0 : zone.getLayoutParams().width;
    }

    @Test
    public void presentationsRotateByDurationAndWrapWithTheBackgroundFromContent() throws Exception {
        media(content, "backdrop.png");
        // The first presentation lasts 3 s and has a background from Content, and the second lasts
        // 2 s with no background.
        String answer = answer(always(presentation(3, MEDIA + "backdrop.png", false, zone("first", 0, 0, 201, 100, 1)),
                presentation(2, "", false, zone("second", 0, 0, 202, 100, 1))));
        MainActivity a = player(answer);
        host.runUntil(() -> zoneWidth(a) == 201, 10000, "the first presentation");
        assertNotNull(((ImageView) a.findViewById(R.id.background_iv)).getDrawable());
        // The second pass runs after prepare has rebuilt the screen. If two rotations were then
        // running, a switch would come early and the duration checks would fail.
        for (int rebuilt = 0; rebuilt < 2; rebuilt++) {
            long shown = SystemClock.uptimeMillis();
            host.runUntil(() -> zoneWidth(a) == 202, 10000, "the second presentation");
            // The first presentation's 3 s, with 100 ms of slack; the next check does the same for
            // the second presentation's 2 s.
            assertTrue(SystemClock.uptimeMillis() - shown >= 2900);
            shown = SystemClock.uptimeMillis();
            host.runUntil(() -> zoneWidth(a) == 201, 10000, "the first presentation again");
            assertTrue(SystemClock.uptimeMillis() - shown >= 1900);
            // As a changed schedule does: the rebuilt screen keeps one rotation, not two.
            a.prepare(new JSONObject(answer));
        }
    }

    @Test
    public void backShowsTheExitDialogGreetingTheUser() throws Exception {
        MainActivity a = player(answer(always(presentation(30, "", false, zone("z", 0, 0, 100, 100, 1)))));
        host.runUntil(() -> zoneWidth(a) == 100, 10000, "the zone");
        // True means the key event was consumed.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Only the start of the dialog message is compared.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Hello Lobby! By clicking 'Yes', AVSignCloud will stop"));
    }

    @Test
    public void laterPollsActOnTheirFlags() throws Exception {
        media(content, "harbour.png");
        // Both files sit beside Content in the files folder. Writing the trace first lets the end
        // of the test check that the registration step removes it.
        File trace = new File(content.getParentFile(), "error_trace.txt"), saved = new File(content.getParentFile(), "last_api_response.json");
        Files.write(trace.toPath(), "trace".getBytes());
        // Until 10:05 the specific-day schedule, then the default one; the later answers changed the default.
        String first = answer(always(presentation(30, "", false, zone("default", 0, 0, 102, 100, 1))),
                schedule(1, false, "[]", "2026-03-11", "2026-03-11", "", "09:00:00", "10:05:00", false, presentation(30, "", false, zone("s", 0, 0, 101, 100, 1))));
        // Every "102" in the answer text becomes "103", so the changed default zone can be told
        // apart from the first one.
        String changed = first.replace("102", "103");
        MainActivity a = player("01@2.json" + first, "02@4.json" + changed, "03.json" + flag(changed, "IsDiskCleanup"),
                "04.json" + flag(changed, "IsUpdated"), "05@2.json",
                "06@3.json" + changed.replace("\"RegisterURL\":null", "\"RegisterURL\":\"http://content.signage-portal.example/images/success.jpg\""),
                "07.json" + changed.replace("\"RegisterURL\":null", "\"RegisterURL\":\"https://www.signage-portal.example/register\""));
        host.runUntil(() -> zoneWidth(a) == 101, 10000, "the specific-day schedule");
        // At 10:06 the specific-day schedule (09:00 to 10:05) no longer matches, so the next
        // choice falls to the default, which the later answers changed to width 103.
        SystemClock.setCurrentTimeMillis(at(10, 6));
        host.runUntil(() -> zoneWidth(a) == 103, 10000, "the changed default schedule");
        host.runUntil(() -> !content.exists(), 10000, "the disk cleanup");
        // IsUpdated restarts the player: a new MainActivity instance replaces a, which is
        // destroyed.
        host.runUntil(() -> host.current() != a && host.current() instanceof MainActivity, 10000, "the restart");
        assertTrue(a.isDestroyed());
        // The answer saved to disk is the one carrying IsUpdated, and the restarted player falls
        // back to it.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"IsUpdated\":true"));
        // The restarted player's first poll fails: the saved answer is shown.
        Activity b = host.current();
        host.runUntil(() -> zoneWidth(b) == 103, 10000, "the saved answer");
        // The media are copied back, because the disk cleanup deleted Content.
        media(content, "harbour.png");
        // The success image counts as registered, as null does: the player goes on (polls 11-13).
        host.runUntil(() -> host.standIn.portal.polls.size() >= 13, 20000, "the success-image answers");
        assertFalse(b.isFinishing());
        // The register-page RegisterURL in 07.json sends the app to HexcodeActivity, and the saved
        // answer, the trace and Content are deleted.
        host.runUntil(() -> host.current() instanceof HexcodeActivity, 20000, "the registration screen");
        assertTrue(b.isDestroyed());
        assertFalse(saved.exists() || trace.exists() || content.exists());
        host.runFor(1000); // a request already queued still goes out
        long polls = playerPolls();
        host.runFor(3000);
        // Once the player is gone, no further polls are made: the count stays the same over 3 s.
        assertEquals(polls, playerPolls());
    }

    @Test
    public void anAnswerOnItsWayWhenThePlayerGoesIsDropped() throws Exception {
        write(run.getRoot(), "01.json", answer(always(presentation(30, "", false, zone("z", 0, 0, 100, 100, 1)))));
        host = new Host(run.getRoot());
        // Each portal reply is held for 1.5 s, so the first poll is still waiting when the
        // activity is destroyed.
        host.standIn.route("www.player-portal.example", call -> { // a slow network
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return host.standIn.portal.handle(call);
        });
        host.launch();
        host.runUntil(() -> host.current() instanceof MainActivity && host.standIn.calls.stream()
                .anyMatch(c -> c.host.equals("www.player-portal.example")), 20000, "the player's first poll");
        host.controller().pause().stop().destroy();
        // The late reply arrives during these 3 s. The test has no assertion and passes when
        // handling that reply against the destroyed activity throws nothing.
        host.runFor(3000);
    }

    private long playerPolls() {
        // Counts only the polls sent to the player portal host; calls to other hosts are left out.
        return host.standIn.portal.polls.stream().filter(c -> c.host.equals("www.player-portal.example")).count();
    }
}
