/*
 * Robolectric tests check four things: that the Rebirth service restarts MainActivity once its
 * stamps stop changing, that the copied app-exit run ends the player and gets it back, that a
 * worker thread's uncaught exception leaves trace files, an exit status and a relaunch alarm, and
 * that the full-screen flags come back. Each test works in its own temporary run folder. The host
 * field is set only through host() and is closed in tearDown, which also removes the exit trap and
 * the default handler so they cannot reach the next test.
 */
package com.melvovan.avsignapp.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.podium.MainActivity;
import com.melvovan.avsignapp.podium.fragment.ZoneMaker;
import com.melvovan.avsignapp.testing.ExitTrap;
import com.melvovan.avsignapp.testing.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The Rebirth watchdog, the crash handler and fullscreen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BackgroundJobsTest {
    /**
     * The tests compare the whole visibility value with this mask, so any extra or missing flag
     * fails the assertion.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * This is the Host's root folder, so files copied or written here stay within a single test.
     */
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() {
        // The Rebirth test never calls host(), so the field can still be null here.
        if (host != null) host.close();
        ExitTrap.uninstall();
        Thread.setDefaultUncaughtExceptionHandler(null); // the activities installed MyExceptionHandler for every thread
    }

    /** The sample run stubs/runs/app-exit: registered, a few polls later IsAppExit, then registered again. */
    private void startAppExitRun() throws IOException {
        // The path is relative to the working directory. Each file keeps its place under the run
        // root; for example, stubs/runs/app-exit/portal/03-registered.json becomes
        // ROOT/portal/03-registered.json.
        Path from = new File("stubs/runs/app-exit").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Casting the stream to Iterable allows a plain for-each loop, so IOException from
            // Files.copy can propagate where a lambda could not throw it.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path to = run.getRoot().toPath().resolve(from.relativize(p).toString());
                // The walk only yields regular files, so their folders must be created before the
                // copy.
                Files.createDirectories(to.getParent());
                Files.copy(p, to);
            }
        }
        // host() sets the field before launching, and the tests then use it through host.
        host().launch();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting a wait short without notice.
            throw new AssertionError(e);
        }
    }

    @Test
    public void rebirthStartsMainActivityOnlyWhenTheStampStopsAndEndsOnRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // The commands as a device delivers MainActivity's: on create without a stamp, then one stamp per poll.
        ServiceController<Rebirth> rebirth = Robolectric.buildService(Rebirth.class,
                new Intent(app, Rebirth.class).putExtra("endRebirthThread", false)).create().startCommand(0, 1);
        // Start ids continue from 2, so every stamp differs ("10:00:2", "10:00:3", and so on) and
        // each check sees a change.
        int id = 2;
        // The stamps run for about 7 s, one per second, which spans more than one of the 3-second
        // checks.
        for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; sleep(1000)) {
            rebirth.withIntent(new Intent(app, Rebirth.class).putExtra("endRebirthThread", false)
                    .putExtra("LastLiveAt", "10:00:" + id)).startCommand(0, id++);
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        long deadline = System.currentTimeMillis() + 10_000; // the stamp stops: the next 3-second check sees it unchanged
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) sleep(50);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        rebirth.withIntent(new Intent(app, Rebirth.class).putExtra("endRebirthThread", true)).startCommand(0, id);
        // The end request must make the service call stopSelf.
        assertTrue(shadowOf(rebirth.get()).isStoppedBySelf());
        sleep(3500); // the loop ends after its current round
        // This clears anything started before the loop's final round finished, so the second wait
        // shows whether starts really stopped.
        shadowOf(app).clearNextStartedActivities();
        sleep(3500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appExitFinishesMainActivityAndRebirthBringsItBack() throws IOException {
        startAppExitRun();
        // Every wait has its own timeout and a label that names what was awaited.
        host.runUntil(() -> host.current() instanceof MainActivity, 30_000, "the player");
        Activity player = host.current();
        host.runUntil(player::isDestroyed, 30_000, "IsAppExit");
        // Only a stamp that stopped changing, so polls that stopped, lets Rebirth start it again.
        host.runUntil(() -> host.current() != null, 15_000, "Rebirth's restart");
        // The new player must be a different instance from the destroyed one.
        assertNotSame(player, host.current());
        assertEquals(MainActivity.class, host.current().getClass());
        // Rebirth must still be running after the restart.
        assertFalse(shadowOf(host.service(Rebirth.class)).isStoppedBySelf());
        // It lays out the answer again (and no answer is left to reach it after the host closes).
        host.runUntil(() -> host.current().getFragmentManager().findFragmentById(R.id.root_container_rl) != null, 30_000, "its zones");
    }

    @Test
    public void anUncaughtExceptionInAWorkerSavesTheTraceAndSchedulesMainActivity() throws Exception {
        // The host is launched before the trap is installed, so the trap records only the exit
        // caused by the worker.
        Activity activity = host().launch();
        ExitTrap.install();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        // The join lets the uncaught-exception handling finish before the assertions run.
        worker.join();

        // A status of 2 must reach the exit trap.
        assertEquals(Integer.valueOf(2), ExitTrap.lastStatus);
        assertTrue(activity.isFinishing());
        // Both files must start with the exception's toString and include at least one stack frame
        // line.
        for (int name : new int[] {R.string.ERROR_MESSAGE_SHORT_FILE_NAME, R.string.ERROR_TRACE_FILE_NAME}) {
            String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), activity.getString(name)).toPath()));
            assertTrue(saved, saved.startsWith("java.lang.IllegalStateException: worker failed") && saved.contains("\tat "));
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch intent must carry crash=true.
        assertTrue(relaunch.getBooleanExtra("crash", false));
    }

    private Host host() throws IOException {
        return host = new Host(run.getRoot()); // no portal answers: the registration screen stays
    }

    @Test
    public void bothActivitiesAndZoneMakerSetImmersiveFlagsAndSetThemAgainWhenTheBarsComeBack() throws Exception {
        // The app-exit run's registered answer with its presentation twice, 2 s each: a new ZoneMaker every 2 s.
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(new File("stubs/runs/app-exit/portal/03-registered.json").toPath())));
        JSONArray presentations = answer.getJSONArray("schedules").getJSONObject(0).getJSONArray("Presentation");
        // A 2-second duration makes each presentation end quickly enough for the waits below.
        presentations.getJSONObject(0).put("duration", 2);
        // The same object is appended again, so both entries share the 2-second duration and the
        // player has a next presentation to switch to.
        presentations.put(presentations.getJSONObject(0));
        new File(run.getRoot(), "portal").mkdir();
        Files.write(new File(run.getRoot(), "portal/01.json").toPath(), answer.toString().getBytes());
        Activity hexcode = host().launch();
        View decor = hexcode.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // Setting the flags alone does not notify the window's listeners in Robolectric, hence the
        // explicit dispatch below.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); // the bars come back ...
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE); // ... and the window is told
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        host.runUntil(() -> host.current() instanceof MainActivity, 30_000, "the player");
        Activity player = host.current();
        View playerDecor = player.getWindow().getDecorView();
        assertEquals(IMMERSIVE, playerDecor.getSystemUiVisibility());
        host.runUntil(() -> player.getFragmentManager().findFragmentById(R.id.root_container_rl) != null, 30_000, "the zones");
        Fragment zones = player.getFragmentManager().findFragmentById(R.id.root_container_rl);
        // This is set without dispatching, so only building the next ZoneMaker can restore the
        // flags.
        playerDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The wait ends when the container holds a different fragment instance.
        host.runUntil(() -> player.getFragmentManager().findFragmentById(R.id.root_container_rl) != zones, 30_000, "the next presentation");
        assertEquals(ZoneMaker.class, player.getFragmentManager().findFragmentById(R.id.root_container_rl).getClass());
        assertEquals(IMMERSIVE, playerDecor.getSystemUiVisibility());
        // This repeats the notified case, now on the player's window.
        playerDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        playerDecor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(IMMERSIVE, playerDecor.getSystemUiVisibility());
    }
}
