/*
 * Exercises the registration screen under Robolectric: each test writes portal answers as JSON
 * files into its own temporary folder, launches the app through Host over that folder, and steps
 * it with runUntil, runFor or step until a view, toast, dialog or activity change shows up.
 * Answers start from recorded samples under stubs/runs/registration and are often edited with
 * put() before being written, so one sample covers several cases. ExitTrap turns the app's exit
 * into ExitTrap.ExitException so exit paths can be asserted. tearDown undoes the trap and closes
 * the Host after every test.
 */
package com.melvovan.avsignapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melvovan.avsignapp.podium.MainActivity;
import com.melvovan.avsignapp.testing.ExitTrap;
import com.melvovan.avsignapp.testing.Host;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The registration screen against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HexcodeActivityTest {
    /**
     * A relative path, resolved against the working directory, so the tests expect to run from the
     * folder that holds stubs/.
     */
    private static final Path SAMPLE = Paths.get("stubs/runs/registration");
    /**
     * A fresh root for each test, deleted afterwards; the portal answers, the media and the Host
     * all live under it, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    /**
     * Set only by start(); it stays null when a test fails before launching, which is why tearDown
     * checks it.
     */
    private Host host;

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so a trap installed by one test cannot turn a later
        // test's exit into an exception.
        ExitTrap.uninstall();
        if (host != null) host.close();
    }

    /**
     * Returns a mutable JSONObject, and put() returns the same object, so callers can chain
     * overrides such as a new HexCode or IsAppExit before writing it.
     */
    private static JSONObject sample(String answer) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(SAMPLE.resolve("portal/" + answer)), StandardCharsets.UTF_8));
    }

    /**
     * Takes any object whose toString() is JSON, such as a JSONObject or JSONArray; the name is
     * the file under portal/, and mkdirs creates that folder on first use.
     */
    private void answer(String name, Object json) throws Exception {
        File portal = new File(run.getRoot(), "portal");
        portal.mkdirs();
        Files.write(new File(portal, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers written before this call are in place when launch() brings up the first activity;
     * files the app checks later, such as an already stored download, may still be written after
     * it, as long as the loop has not been stepped yet.
     */
    private Activity start() throws Exception {
        host = new Host(run.getRoot());
        return host.launch();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsTheVersion() throws Exception {
        Activity activity = start();
        assertEquals(HexcodeActivity.class, activity.getClass());
        assertEquals("version: 7.4.A", text(activity, R.id.version_code_tv));
    }

    @Test
    public void unregisteredShowsTheCodeThenTheSpinner() throws Exception {
        // Three answers in order: unregistered with a code, one that leads to the spinner, then
        // unregistered again with another code.
        answer("1.json", sample("01-unregistered@2.json"));
        answer("2.json", sample("02-awaiting-code@2.json"));
        // The same sample with only HexCode changed; the lower-case value is expected back
        // upper-cased as K5K5K5 at the end.
        answer("3.json", sample("01-unregistered@2.json").put("HexCode", "k5k5k5"));
        Activity activity = start();
        TextView code = activity.findViewById(R.id.hexcode_tv);
        host.runUntil(() -> code.getText().toString().equals("AB12CD"), 20000, "the code");
        // The typeface is checked by width. Native graphics mode lets Paint measure real glyphs,
        // so the shown width must match the Medium asset within 0.01 and differ from the default
        // font by more than 0.5. This fails if the asset falls back to the default font.
        Paint shown = new Paint();
        shown.setTypeface(code.getTypeface());
        Paint medium = new Paint();
        medium.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/MaisonNeue-Medium.ttf"));
        Paint plain = new Paint();
        assertEquals(medium.measureText("AB12CD"), shown.measureText("AB12CD"), 0.01f);
        assertTrue(Math.abs(plain.measureText("AB12CD") - shown.measureText("AB12CD")) > 0.5f);
        View spinner = activity.findViewById(R.id.loading_sl);
        // Once the second answer is handled, the spinner takes the code view's place rather than
        // sitting beside it.
        host.runUntil(() -> spinner.getVisibility() == View.VISIBLE, 20000, "the spinner");
        assertEquals(View.GONE, code.getVisibility());
        // A code after the spinner replaces it.
        host.runUntil(() -> code.getText().toString().equals("K5K5K5"), 20000, "the next code");
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void registeredDownloadsEachMissingFileOnceThenStartsThePlayer() throws Exception {
        // Copies the sample media into the run folder's media directory, which the downloads under
        // /media/ are answered from.
        Files.createDirectories(run.getRoot().toPath().resolve("media"));
        for (String f : new String[] {"harbour.png", "sunset.png", "intro.mp4"}) {
            Files.copy(SAMPLE.resolve("media/" + f), run.getRoot().toPath().resolve("media/" + f));
        }
        JSONObject registered = sample("03-registered.json");
        JSONArray images = registered.getJSONArray("ImagesList");
        // With the first image listed twice, the per-path call counts below check that a repeated
        // URL is fetched at most once.
        images.put(images.getJSONObject(0)); // the same URL twice
        answer("1.json", registered);
        Activity activity = start();
        // Written after launch but before the loop runs. A single byte is enough, so only the
        // file's presence, not its size or content, decides that sunset.png is skipped.
        File stored = new File(activity.getFilesDir(), "Content/sunset.png");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[] {1}); // already there: not downloaded again
        host.runUntil(() -> host.current() instanceof MainActivity, 30000, "the player");
        assertEquals(1L, host.standIn.callsTo("content.example", "/media/harbour.png"));
        assertEquals(0L, host.standIn.callsTo("content.example", "/media/sunset.png"));
        // The video is stored whole under files/Content with its served name.
        assertEquals(300000, new File(activity.getFilesDir(), "Content/intro.mp4").length());
        // The progress views keep the last file's name without its extension and a full ring. They
        // are read from the registration activity, which is destroyed by then but still holds its
        // views.
        assertEquals("intro", text(activity, R.id.filename_download_progress));
        assertEquals("100%", text(activity, R.id.percent_download_progress));
        assertEquals(100f, ((ColorfulRingProgressView) activity.findViewById(R.id.progress_bar)).getPercent(), 0.01f);
        // The code's place ends above the ring.
        assertTrue(activity.findViewById(R.id.hexcode_tv).getBottom() <= activity.findViewById(R.id.progress_bar_fl).getTop());
        assertTrue(activity.isDestroyed());
    }

    /**
     * Empty image and video lists leave nothing to fetch; the toast text tells this path apart
     * from the offline start below.
     */
    @Test
    public void registeredWithNothingToDownloadStartsThePlayerAtOnce() throws Exception {
        JSONObject registered = sample("03-registered.json");
        registered.put("ImagesList", new JSONArray()).put("VideosList", new JSONArray());
        answer("1.json", registered);
        start();
        host.runUntil(() -> host.current() instanceof MainActivity, 20000, "the player");
        assertEquals("Player Started!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineWithNothingSavedAsksForTheConnection() throws Exception {
        Activity activity = start(); // no answers: the portal does not answer
        // The message replaces the code in the same text view; only its start is compared.
        host.runUntil(() -> text(activity, R.id.hexcode_tv).startsWith("Unable to connect with the Server."), 20000, "the message");
    }

    @Test
    public void offlineWithASavedRegisteredAnswerStartsThePlayer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written before launch into the application's files dir, where the app looks for a last
        // answer when the portal does not answer.
        Files.write(new File(app.getFilesDir(), app.getString(R.string.LAST_API_RESPONSE_FILE_NAME)).toPath(),
                sample("03-registered.json").toString().getBytes(StandardCharsets.UTF_8));
        start();
        host.runUntil(() -> host.current() instanceof MainActivity, 20000, "the player");
        assertEquals("Player Started without connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appExitSchedulesTheSameIntentBeforeExiting() throws Exception {
        // IsAppExit on the first answer makes the app schedule its relaunch and exit. ExitTrap is
        // installed after launch, so only an exit met while running throws.
        answer("1.json", sample("01-unregistered@2.json").put("IsAppExit", true));
        Activity activity = start();
        ExitTrap.install();
        assertThrows(ExitTrap.ExitException.class, () -> host.runFor(20000));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the relaunch must target the same screen the test launched.
        assertTrue(restart.filterEquals(activity.getIntent()));
    }

    @Test
    public void exitDialogsEndTheAppOnYesOnly() throws Exception {
        Activity activity = start();
        ExitTrap.install();
        // The back key and the top-right corner open the same confirmation. No is checked on both
        // first, then Yes, so the activity is still alive for the second pair of checks.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A true result means the back key is consumed instead of closing the screen directly.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close AVSignCloud App?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // step() runs the work posted by the click, so a finish or exit queued by No would show up
        // here.
        host.step();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.top_right_rl_hex_activity).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close AVSignCloud App?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes both finishes the activity and exits; the exit happens only when the posted work
        // runs in step().
        assertThrows(ExitTrap.ExitException.class, host::step);
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.top_right_rl_hex_activity).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertThrows(ExitTrap.ExitException.class, host::step);
    }

    @Test
    public void lastErrorIsShownAndDeletedOnYes() throws Exception {
        answer("1.json", sample("01-unregistered@2.json")); // polls succeed: no error of their own
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = start();
        activity.findViewById(R.id.bottom_left_rl_hex_activity).performClick();
        assertEquals("No Bugs Detected!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Saved after launch, so the dialog reads the file when the corner is clicked, not at
        // start.
        new SavingCaughtException(app).saveErrorMessage("java.io.IOException: disk full");
        File trace = new File(app.getFilesDir(), app.getString(R.string.ERROR_TRACE_FILE_NAME));
        activity.findViewById(R.id.bottom_left_rl_hex_activity).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title carries the trace file's modification time in Date.toString() form; the
        // message is the file's text with a newline after its line.
        assertEquals("Here's the info from Last Error: " + new Date(trace.lastModified()), shadowOf(dialog).getTitle());
        assertEquals("java.io.IOException: disk full\n", shadowOf(dialog).getMessage());
        // Yes deletes the trace file once the posted work runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertFalse(trace.exists());
    }

    @Test
    public void pollsReportTheLastError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The message holds & and #, which would split or cut a query string unless the poll
        // encodes it; it must arrive unchanged.
        new SavingCaughtException(app).saveErrorMessage("java.io.FileNotFoundException: Q&A #2.mp4");
        File saved = new File(app.getFilesDir(), app.getString(R.string.ERROR_MESSAGE_SHORT_FILE_NAME));
        start();
        host.runUntil(() -> host.standIn.portal.polls.size() > 0, 20000, "a poll");
        assertEquals("java.io.FileNotFoundException: Q&A #2.mp4", host.standIn.portal.polls.get(0).query("ErrorMessage"));
        // ErrorTime is the short file's modification time in Date.toString() form, with spaces
        // turned into hyphens.
        assertEquals(new Date(saved.lastModified()).toString().replace(" ", "-"), host.standIn.portal.polls.get(0).query("ErrorTime"));
    }
}
