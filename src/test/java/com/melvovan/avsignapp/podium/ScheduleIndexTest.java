/*
 * Checks which schedule MainActivity.prepare picks from an answer for the current time, covering
 * specific-day ranges, monthly day lists, weekly day flags and the default fallback. Setup
 * launches on an answer with no schedules, which shows the attach-playlist message, and then sets
 * the clock to 10:00. chosen() prepares each answer and reads the name of the first zone of the
 * first presentation of the picked schedule. The helpers give each schedule a single zone carrying
 * its name.
 */
package com.melvovan.avsignapp.podium;

import static com.melvovan.avsignapp.testing.Answers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import android.os.SystemClock;
import android.view.View;

import com.melvovan.avsignapp.testing.Host;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which schedule getScheduleIndex picks for now, as prepare parses a portal answer. The player's
 * clock (android.text.format.Time) is set to Wednesday 2026-03-11 10:00:00 and held there while
 * the answers are prepared; each schedule's zone is named after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScheduleIndexTest {
    /**
     * Seven day flags, all set, in the JSON text form that days() also produces.
     */
    private static final String ALL = "[true,true,true,true,true,true,true]";
    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;
    private MainActivity player;

    @Before
    public void setUp() throws Exception {
        write(run.getRoot(), "01.json", answer());
        host = new Host(run.getRoot());
        host.launch();
        host.runUntil(() -> host.current() instanceof MainActivity, 20000, "the player");
        player = (MainActivity) host.current();
        // The clock is set after launch; the chosen() calls that follow read it.
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(2026, 3, 11, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String named(String name, int type, boolean allDay, String days, String startDay, String endDay, String monthly,
                                String start, String end) {
        // Arguments in schedule's order: type, all-day, day flags, start and end day, monthly
        // list, start and end time. The schedule is never default and holds one 30 s presentation.
        return schedule(type, allDay, days, startDay, endDay, monthly, start, end, false,
                presentation(30, "", false, zone(name, 0, 0, 100, 100, 1)));
    }

    private static String specific(String name, String startDay, String endDay, String start, String end) {
        return named(name, 1, false, ALL, startDay, endDay, "", start, end);
    }

    private static String fallback(String name, boolean isDefault) {
        // Type 0, all day on every day, with null dates and times. Only isDefault varies between
        // fallbacks.
        return schedule(0, true, ALL, "null", "null", "", "null", "null", isDefault, presentation(30, "", false, zone(name, 0, 0, 100, 100, 1)));
    }

    /** The zone name of the schedule prepare chose for this answer. */
    private String chosen(String... schedules) throws Exception {
        player.prepare(new JSONObject(answer(schedules)));
        return MainActivity.getPresentationArray(0).get(0).getName();
    }

    @Test
    public void specificDayRangeWithExclusiveTimesElseTheLastDefault() throws Exception {
        ArrayList<View> message = new ArrayList<>(); // the first answer had no schedules: the message shows
        host.runUntil(() -> {
            player.getWindow().getDecorView().findViewsWithText(message, "Please attach a playlist to this player.", View.FIND_VIEWS_WITH_TEXT);
            return !message.isEmpty();
        }, 20000, "the attach-playlist message");
        String fallback = fallback("default", true);
        // Both time bounds are exclusive: 09:59:59 to 10:00:01 contains 10:00, while a schedule
        // starting or ending at exactly 10:00:00 loses to the default. A day range that ends today
        // still counts.
        assertEquals("today", chosen(specific("today", "2026-03-10", "2026-03-11", "09:59:59", "10:00:01"), fallback));
        assertEquals("default", chosen(specific("starts now", "2026-03-11", "2026-03-11", "10:00:00", "11:00:00"), fallback));
        assertEquals("default", chosen(specific("ends now", "2026-03-11", "2026-03-11", "09:00:00", "10:00:00"), fallback));
        // An all-day schedule ignores times, and a match wins over the default even when it is
        // listed after it.
        assertEquals("all day", chosen(fallback, named("all day", 1, true, ALL, "2026-03-11", "2026-03-12", "", "null", "null")));
        assertEquals("default", chosen(specific("yesterday", "2026-03-01", "2026-03-10", "00:00:01", "23:59:59"), fallback));
        // No match: the last default schedule, else the last schedule of all.
        assertEquals("second default", chosen(fallback, fallback("second default", true), specific("x", "2020-01-01", "2020-01-01", "null", "null")));
        // The last schedule is still flagged default after its type becomes weekly with no day
        // set. The non-default type-0 schedule listed first is not picked.
        assertEquals("last", chosen(fallback("not default", false), fallback("last", true).replace("\"Type\":0", "\"Type\":2")
                .replace("\"Days\":" + ALL, "\"Days\":[false,false,false,false,false,false,false]")));
    }

    @Test
    public void monthlyDayList() throws Exception {
        String fallback = fallback("default", true);
        // Type 3 matches when today's day of the month, 11, is in the list and the time falls
        // strictly inside 09:00:00 to 10:00:01.
        assertEquals("11th", chosen(named("11th", 3, false, ALL, "null", "null", "1,11,21", "09:00:00", "10:00:01"), fallback));
        // Day 12 is not today, so even an all-day schedule does not match.
        assertEquals("default", chosen(named("12th", 3, true, ALL, "null", "null", "1,12,21", "null", "null"), fallback));
        assertEquals("default", chosen(named("ended", 3, false, ALL, "null", "null", "11", "09:00:00", "10:00:00"), fallback));
        assertEquals("all day", chosen(named("all day", 3, true, ALL, "null", "null", "11", "null", "null"), fallback));
    }

    @Test
    public void weeklyDayFlagsMondayFirst() throws Exception {
        // The weekly check reads the weekday from java.util.Calendar (the JVM's clock, not the
        // player's Time), so the flags are set for the JVM's weekday.
        int before = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. (before + 5) % 7 maps Monday (2) to 0,
        // Saturday (7) to 5 and Sunday (1) to 6.
        int mondayFirst = (before + 5) % 7;
        boolean[] today = new boolean[7], others = new boolean[7];
        for (int i = 0; i < 7; i++) {
            today[i] = i == mondayFirst;
            others[i] = i != mondayFirst;
        }
        String fallback = fallback("default", true);
        String onToday = chosen(named("today", 2, false, days(today), "null", "null", "", "09:00:00", "11:00:00"), fallback);
        String onOthers = chosen(named("others", 2, true, days(others), "null", "null", "", "null", "null"), fallback);
        // Starting exactly at 10:00:00, this schedule does not match because the start bound is
        // exclusive.
        String late = chosen(named("later", 2, false, days(today), "null", "null", "", "10:00:00", "11:00:00"), fallback);
        // If the JVM's day changed between the two reads, the flags may point at the wrong day, so
        // the test is skipped instead of failed.
        assumeTrue(before == Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        assertEquals("today", onToday);
        assertEquals("default", onOthers);
        assertEquals("default", late);
    }

    private static String days(boolean[] flags) {
        // Arrays.toString writes "[true, false, ...]"; removing the spaces gives the same form as
        // ALL.
        return Arrays.toString(flags).replace(" ", "");
    }
}
