/*
 * Checks the weather, stocks and rss widgets inside the player. start() writes a registered portal
 * answer whose single presentation has one zone per widget side by side, launches the app and
 * waits until MainActivity shows the last zone. Data files written under the run folder
 * (weather.json, stocks.json, feeds/...) are what the data hosts return, unless a route put into
 * routes before start() replaces a host's answer. Tests then read the requests that host.standIn
 * recorded and the views of each zone. Each zone is found by its position, counted from 1, used as
 * both view id and fragment id.
 */
package com.melvovan.avsignapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovan.avsignapp.podium.MainActivity;
import com.melvovan.avsignapp.standin.StandIn;
import com.melvovan.avsignapp.testing.Host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Weather, stocks and rss widgets built by ZoneMaker from the portal's answer, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class RemoteWidgetsTest {
    /**
     * Quotes keyed by symbol, with changePercent as a fraction that is shown times 100 and rounded
     * to two places: 0.01232 gives 1.23%, -0.01217 gives -1.22% and 0 gives 0.0%. The three quotes
     * cover a rise, no change and a fall, and the last name holds an & that must be escaped.
     */
    private static final String STOCKS = "{\"AAPL\":{\"symbol\":\"AAPL\",\"companyName\":\"Apple Inc.\",\"latestPrice\":189.84,\"change\":2.31,\"changePercent\":0.01232,\"peRatio\":29.4},"
            + "\"MSFT\":{\"symbol\":\"MSFT\",\"companyName\":\"Microsoft\",\"latestPrice\":411.2,\"change\":0,\"changePercent\":0},"
            + "\"T\":{\"symbol\":\"T\",\"companyName\":\"AT&T Inc.\",\"latestPrice\":17.05,\"change\":-0.21,\"changePercent\":-0.01217}}";
    /**
     * The &amp; in the title splits its text into several chunks, all of which must be kept; the
     * item descriptions, not the item titles, make up the marquee.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Harbour &amp; Bay News</title>"
            + "<description>Local news</description><item><title>Ferry</title><description>Ferry at 9 &amp; 10. </description></item>"
            + "<item><title>Market</title><description>Market at 8.</description></item></channel></rss>";

    @Rule
    public TemporaryFolder run = new TemporaryFolder();
    private Host host;
    /**
     * The MainActivity that was current when start() returned; later checks use its files dir and
     * fragment manager.
     */
    private Activity player;
    /** Stand-in routes put before the start, for hosts that fail or answer late. */
    private final Map<String, StandIn.Route> routes = new HashMap<>();

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    @Test
    public void weatherShowsTheObservationOfThePlace() throws IOException {
        // The panel shows 21.5 °C as 22, humidity 40 as 40%, and wind 3.6 m/s as 8 Mph (3.6 ×
        // 2.237 ≈ 8.05, rounded).
        write("weather.json", "[" + place(43.65, -79.38, 21.5, "scattered clouds", "01n") + "]");
        start(widget("weather", "cities", "43.65,-79.38", "city", "Toronto", "country", "Canada", "scale", "C"));
        waitForWeather(1);

        StandIn.Call call = calls("api.openweathermap.org").get(0);
        assertEquals("/data/2.5/weather", call.path);
        // lat and lon come from the cities param split at its comma, and units is metric here.
        assertEquals("43.65 -79.38 metric placeholder-weather-key",
                call.query("lat") + " " + call.query("lon") + " " + call.query("units") + " " + call.query("appid"));
        assertEquals("Toronto Canada Clouds scattered clouds 22 Humidity: 40% Wind: 8Mph", weatherTexts(1));
        // The icon code maps to the drawable of the same name: 01n gives ic_w01n.
        assertEquals(R.drawable.ic_w01n, icon(1));
    }

    @Test
    public void weatherConvertsToFahrenheitLimitsTheDescriptionMapsIconsAndIgnoresAnUnknownPlace() throws IOException {
        // Zone 1 is in Fahrenheit, zone 2 has an icon code that no drawable matches, and zone 3 is
        // at a place missing from the data file.
        write("weather.json", "[" + place(1, 2, 20.3, "light intensity drizzle", "04n") + "," + place(3, 4, -3.2, "mist", "77x") + "]");
        start(widget("weather", "cities", "1,2", "scale", "F"), widget("weather", "cities", "3,4", "scale", "C"),
                widget("weather", "cities", "5,6", "scale", "C"));
        waitForWeather(1);
        waitForWeather(2);
        // All three calls must be recorded, and two more seconds must run, so the third answer has
        // been handled before the empty zone 3 is checked.
        host.runUntil(() -> calls("api.openweathermap.org").size() == 3, 30000, "three weather calls");
        host.runFor(2000);

        // 20.3 C = 68.54 F, rounded; "light intensity drizzle" is past 16 characters.
        assertEquals("Clouds 69 Humidity: 40% Wind: 8Mph", weatherTexts(1));
        assertEquals(View.GONE, zone(1).findViewById(R.id.weather_desc_tv).getVisibility());
        // 04n maps to ic_w0304, not to a drawable named after the code itself.
        assertEquals(R.drawable.ic_w0304, icon(1));
        // mist is short enough to stay visible, and -3.2 rounds to -3.
        assertEquals("Clouds mist -3 Humidity: 40% Wind: 8Mph", weatherTexts(2));
        // The unknown icon code 77x hides the icon but keeps the rest of the panel.
        assertEquals(View.INVISIBLE, zone(2).findViewById(R.id.weather_icon_iv).getVisibility());
        // The stand-in answers cod 404 for a place it does not know: nothing is shown.
        assertNull(((ImageView) zone(3).findViewById(R.id.weather_bitmap)).getDrawable());
        assertEquals("", weatherTexts(3));
    }

    @Test
    public void stocksShowTheQuotesOfTheSymbolsAsAMarquee() throws IOException {
        write("stocks.json", STOCKS);
        // The symbols param is sent as one batch request for quotes, with its spaces removed.
        start(widget("stocks", "symbol", "AAPL, ZZZZ", "WritingDirection", "ltr", "speed", "8"));
        String page = waitForPage(1);

        StandIn.Call call = calls("cloud.iexapis.com").get(0);
        assertEquals("/stable/stock/market/batch", call.path);
        assertEquals("AAPL,ZZZZ quote", call.query("symbols") + " " + call.query("types"));
        // The unknown symbol is left out.
        assertEquals("<marquee id=\"mrqSlogan\" direction=\"right\" scrollamount=\"8\"><font color=#4a8e39>&#x25b2; 189.84(1.23%) </font>  Apple Inc.  </marquee>", marquee(page));
        // The page background is a gradient from the bgStartColor and bgEndColor params that
        // widget() adds.
        assertTrue(page.contains("linear-gradient(#111111, #222222)"));
    }

    @Test
    public void stocksColourTheChangeBySignAndEscapeNames() throws IOException {
        write("stocks.json", STOCKS);
        start(widget("stocks", "symbol", "MSFT,T", "WritingDirection", "ltr", "speed", "8"));

        // A zero change gets the up arrow in #ffcc00, a fall gets the down arrow in #FF0000, and
        // the & in the company name is written as &amp;.
        assertEquals("<marquee id=\"mrqSlogan\" direction=\"right\" scrollamount=\"8\"><font color=#ffcc00>&#x25b2; 411.2(0.0%)</font>  Microsoft  "
                + "<font color=#FF0000>&#x25bc; 17.05(-1.22%)</font>  AT&amp;T Inc.  </marquee>", marquee(waitForPage(1)));
    }

    @Test
    public void rssShowsTheFeedTitleAndItsItemsAsAMarquee() throws IOException {
        write("feeds/news.xml", FEED);
        // rtl maps to direction left, and speed becomes scrollamount.
        start(widget("rss", "urls", "https://feeds.example/feeds/news.xml", "WritingDirection", "rtl", "speed", "6"));
        String page = waitForPage(1);

        // The url is fetched once for the title and the items together.
        assertEquals(1, calls("feeds.example").size());
        // The title keeps all its text chunks.
        assertEquals("Harbour & Bay News", ((TextView) zone(1).findViewById(R.id.rss_title_tv)).getText().toString());
        // Item descriptions are joined in order with nothing between them, so the first one's
        // trailing space is the only separator.
        assertEquals("<marquee id=\"mrqSlogan\" direction=\"left\" scrollamount=\"6\">Ferry at 9 & 10. Market at 8.</marquee>", marquee(page));
        assertTrue(page.contains("linear-gradient(#111111, #222222)"));
    }

    @Test
    public void marqueesMapTheWritingDirection() throws IOException {
        write("stocks.json", STOCKS);
        write("feeds/news.xml", FEED);
        // The first three directions go to stocks widgets and the rest to rss widgets. A value
        // outside the four known ones, such as sideways, is passed through as it is.
        String[] directions = {"upwards", "downwards", "rtl", "ltr", "upwards", "downwards", "sideways"};
        String[] widgets = new String[directions.length];
        for (int i = 0; i < directions.length; i++) {
            widgets[i] = i < 3 ? widget("stocks", "symbol", "AAPL", "WritingDirection", directions[i], "speed", "8")
                    : widget("rss", "urls", "https://feeds.example/feeds/news.xml", "WritingDirection", directions[i], "speed", "6");
        }
        start(widgets);

        StringBuilder mapped = new StringBuilder();
        for (int i = 1; i <= directions.length; i++) {
            String page = waitForPage(i);
            // The greedy .* keeps the last direction attribute on the page.
            mapped.append(page.replaceAll("(?s).*direction=\"([^\"]*)\".*", "$1")).append(' ');
        }
        assertEquals("up down left right up down sideways ", mapped.toString());
    }

    @Test
    public void aFeedThatDoesNotParseSavesTheErrorAndShowsNothing() throws IOException {
        // The truncated XML makes the parser throw; the widget saves the exception text in the
        // short error file and loads no page.
        write("feeds/bad.xml", "<rss><channel><title>Broken");
        start(widget("rss", "urls", "https://feeds.example/feeds/bad.xml", "WritingDirection", "rtl", "speed", "6"));
        File error = new File(player.getFilesDir(), player.getString(R.string.ERROR_MESSAGE_SHORT_FILE_NAME));
        // Waits on the file itself, since nothing visible changes.
        host.runUntil(error::exists, 30000, "the saved error");

        assertTrue(new String(Files.readAllBytes(error.toPath()), StandardCharsets.UTF_8).contains("SAXParseException"));
        assertEquals("", ((TextView) zone(1).findViewById(R.id.rss_title_tv)).getText().toString());
        assertNull(shadowOf((WebView) zone(1).findViewById(R.id.rss_feed_wv)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void firstCallsThatFailStillScheduleTheRefresh() throws Exception {
        // The network is not there yet: every call fails.
        for (String name : new String[]{"api.openweathermap.org", "cloud.iexapis.com", "feeds.example"}) {
            // Every data host answers 503 with no body; the routes are put here so they apply from
            // the very first call.
            routes.put(name, call -> new StandIn.Reply(503, "text/plain", null));
        }
        start(widget("weather", "cities", "1,2", "scale", "C"), widget("stocks", "symbol", "AAPL", "WritingDirection", "ltr", "speed", "8"),
                widget("rss", "urls", "https://feeds.example/feeds/news.xml", "WritingDirection", "rtl", "speed", "6"));
        // refreshScheduled cancels each task, so this proves only that a refresh was scheduled
        // after the failed call.
        for (int z = 1; z <= 3; z++) assertTrue("zone " + z, refreshScheduled(z));
    }

    @Test
    public void refreshGoesOnAfterAPauseAndInANewView() throws Exception {
        write("weather.json", "[" + place(1, 2, 20, "mist", "50d") + "]");
        write("stocks.json", STOCKS);
        write("feeds/news.xml", FEED);
        start(widget("weather", "cities", "1,2", "scale", "C"), widget("stocks", "symbol", "AAPL", "WritingDirection", "ltr", "speed", "8"),
                widget("rss", "urls", "https://feeds.example/feeds/news.xml", "WritingDirection", "rtl", "speed", "6"));
        waitForWeather(1);
        waitForPage(2);
        waitForPage(3);
        // The player's controller is the last one launched. Because refreshScheduled cancelled the
        // first tasks and cancel() on a cancelled task returns false, a true result here needs a
        // new task scheduled by the resume.
        host.activities.get(host.activities.size() - 1).pause().resume();
        for (int z = 1; z <= 3; z++) assertTrue("zone " + z + " resumed", refreshScheduled(z));
        // Detach and attach keep the same fragment but tear down and rebuild its view;
        // executePendingTransactions applies each step at once.
        FragmentManager fragments = player.getFragmentManager();
        for (int z = 1; z <= 3; z++) {
            Fragment widget = fragments.findFragmentById(z);
            fragments.beginTransaction().detach(widget).commit();
            fragments.executePendingTransactions();
            fragments.beginTransaction().attach(widget).commit();
            fragments.executePendingTransactions();
        }
        // This is true again only if the rebuilt view scheduled a task of its own after the
        // cancels above.
        for (int z = 1; z <= 3; z++) assertTrue("zone " + z + " in a new view", refreshScheduled(z));
    }

    @Test
    public void answersThatComeAfterThePlayerClosedAreDropped() throws Exception {
        // Both data hosts answer 1.5 s late, so their answers arrive after the player is
        // destroyed.
        routes.put("cloud.iexapis.com", late("application/json", STOCKS));
        routes.put("feeds.example", late("text/xml", FEED));
        start(widget("stocks", "symbol", "AAPL", "WritingDirection", "ltr", "speed", "8"),
                widget("rss", "urls", "https://feeds.example/feeds/news.xml", "WritingDirection", "rtl", "speed", "6"));
        // Waits until both requests are out, so their answers are still pending when the activity
        // is destroyed.
        host.runUntil(() -> calls("cloud.iexapis.com").size() + calls("feeds.example").size() == 2, 10000, "the calls");
        host.activities.get(host.activities.size() - 1).pause().stop().destroy();
        // The test passes if handling those answers throws nothing.
        host.runFor(3000); // their answers come to gone widgets
    }

    /** A route that answers after 1.5 s, as a slow network does. */
    private static StandIn.Route late(String type, String body) {
        // Sleeps on the thread serving the call; if interrupted, it restores the flag and replies
        // at once.
        return call -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new StandIn.Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
        };
    }

    /** Waits until the zone's widget has scheduled its refresh task, and tells whether it still is (cancelling stops a scheduled one). */
    private boolean refreshScheduled(int zone) throws Exception {
        // The widget fragment's id is the zone's position.
        Fragment widget = player.getFragmentManager().findFragmentById(zone);
        // Takes the first field declared exactly as TimerTask; get() throws NoSuchElementException
        // if the class has none.
        Field field = Arrays.stream(widget.getClass().getDeclaredFields()).filter(f -> f.getType() == TimerTask.class).findFirst().get();
        field.setAccessible(true);
        TimerTask[] task = new TimerTask[1];
        host.runUntil(() -> {
            try {
                // Read again on each step, since the widget may put a new task into the field.
                task[0] = (TimerTask) field.get(widget);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            // scheduledExecutionTime() is 0 for a task that was never scheduled and non-zero once
            // a Timer holds it.
            return task[0].scheduledExecutionTime() != 0;
        }, 30000, "the refresh of zone " + zone);
        // cancel() is true only if the task still had runs to prevent, so an already cancelled
        // task counts as not scheduled.
        return task[0].cancel();
    }

    /** A weather observation as the data file holds it (Celsius, m/s). */
    private static String place(double lat, double lon, double temp, String description, String icon) {
        // Humidity 40 and wind 3.6 are fixed, hence Humidity: 40% and Wind: 8Mph in every weather
        // assertion; main is always Clouds.
        return "{\"coord\":{\"lat\":" + lat + ",\"lon\":" + lon + "},\"weather\":[{\"main\":\"Clouds\",\"description\":\"" + description
                + "\",\"icon\":\"" + icon + "\"}],\"main\":{\"temp\":" + temp + ",\"humidity\":40},\"wind\":{\"speed\":3.6}}";
    }

    /** A widget content item of the given type with its WidgetParam list (name, value, ...) and a gradient. */
    private static String widget(String type, String... params) {
        // bgStartColor and bgEndColor come first in every widget. params must come in name-value
        // pairs or params[i + 1] throws, and values are inserted without JSON escaping.
        StringBuilder p = new StringBuilder("{\"Name\":\"bgStartColor\",\"Value\":\"#111111\"},{\"Name\":\"bgEndColor\",\"Value\":\"#222222\"}");
        for (int i = 0; i < params.length; i += 2) {
            p.append(",{\"Name\":\"").append(params[i]).append("\",\"Value\":\"").append(params[i + 1]).append("\"}");
        }
        // Each widget is a single content item of type 0 lasting 60 s.
        return "{\"ID\":\"c\",\"Order\":1,\"Display\":\"Fit\",\"Duration\":60,\"Type\":0,\"Widget\":{\"ID\":\"w\",\"Name\":\"" + type
                + "\",\"Type\":\"" + type + "\",\"URL\":\"null\",\"ThumbnailURL\":\"null\",\"WidgetParam\":[" + p + "]}}";
    }

    /** Starts the app on a registered answer with one zone per widget side by side, and waits for the player. */
    private void start(String... widgets) throws IOException {
        StringBuilder zones = new StringBuilder();
        // Integer division: three widgets get 426 px each at Left 0, 426 and 852, which leaves 2
        // px of the 1280 unused.
        int width = 1280 / widgets.length;
        for (int i = 0; i < widgets.length; i++) {
            zones.append(i == 0 ? "" : ",").append("{\"name\":\"z").append(i).append("\",\"Left\":").append(i * width)
                    .append(",\"Top\":0,\"Width\":").append(width).append(",\"Height\":720,\"ZIndex\":1,\"Content\":[").append(widgets[i]).append("]}");
        }
        // A registered answer with empty media lists, so the player starts without downloads; its
        // one all-day default schedule holds the single presentation.
        write("portal/01.json", "{\"IsAppExit\":false,\"IsUpdated\":false,\"IsDiskCleanup\":false,\"IsPreview\":false,\"UserName\":\"lobby\",\"width\":1280,\"height\":720,\"background\":\"#000000\","
                + "\"ConnectionInterval\":2,\"ImagesList\":[],\"VideosList\":[],\"RegisterURL\":null,\"HexCode\":\"ab12cd\",\"schedules\":[{\"ID\":\"s\","
                + "\"Name\":\"All day\",\"radioURL\":\"null\",\"Type\":0,\"IsScreenoff\":false,\"AllDay\":true,\"Days\":[true,true,true,true,true,true,true],"
                + "\"StartDay\":\"null\",\"EndDay\":\"null\",\"MonthlyDays\":\"\",\"StartTime\":\"null\",\"EndTime\":\"null\",\"isDefault\":true,"
                + "\"Presentation\":[{\"name\":\"p\",\"duration\":60,\"BackgroundImage\":\"\",\"BackgroundColor\":\"#000000\",\"IsRotate\":false,"
                + "\"zone\":[" + zones + "]}]}]}");
        host = new Host(run.getRoot());
        // Routes are put on the host before launch so that they answer the widgets' first calls.
        routes.forEach(host.standIn::route);
        host.launch();
        // The zone with the highest id appearing is taken to mean that all zones are built.
        host.runUntil(() -> host.current() instanceof MainActivity && zone(widgets.length) != null, 30000, "the player");
        player = host.current();
    }

    private void write(String name, String text) throws IOException {
        File file = new File(run.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks in whichever activity is current at the time of the call.
     */
    private View zone(int id) {
        return host.current().findViewById(id);
    }

    private List<StandIn.Call> calls(String name) {
        return host.standIn.calls.stream().filter(c -> c.host.equals(name)).collect(Collectors.toList());
    }

    private void waitForWeather(int zone) {
        // The null check comes first because the panel's layout may not exist yet; a drawable
        // being set marks the panel as filled.
        host.runUntil(() -> zone(zone).findViewById(R.id.weather_bitmap) != null
                && ((ImageView) zone(zone).findViewById(R.id.weather_bitmap)).getDrawable() != null, 30000, "the weather panel of zone " + zone);
    }

    /** The weather panel's filled-in texts (the description only while shown), space-separated. */
    private String weatherTexts(int zone) {
        // Empty views are skipped too, so a zone whose answer showed nothing gives an empty
        // string.
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.city_tv, R.id.country_tv, R.id.weather_name_tv, R.id.weather_desc_tv, R.id.temperature_tv, R.id.humidity_tv, R.id.wind_tv}) {
            TextView v = zone(zone).findViewById(id);
            if (v.getVisibility() == View.VISIBLE && v.getText().length() > 0) out.append(out.length() == 0 ? "" : " ").append(v.getText());
        }
        return out.toString();
    }

    private int icon(int zone) {
        ImageView icon = zone(zone).findViewById(R.id.weather_icon_iv);
        // Returns 0 when the icon is hidden, and otherwise the resource id the drawable was
        // created from.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Waits for the zone's WebView to be loaded with a page, and returns it. */
    private String waitForPage(int zone) {
        // Done when a page has been passed to loadDataWithBaseURL; the returned data is that
        // page's HTML.
        host.runUntil(() -> find(zone) != null && shadowOf(find(zone)).getLastLoadDataWithBaseURL() != null, 30000, "the page of zone " + zone);
        return shadowOf(find(zone)).getLastLoadDataWithBaseURL().data;
    }

    private WebView find(int zone) {
        // A zone holds either the stocks WebView or the rss one; stocks is looked up first.
        WebView web = zone(zone).findViewById(R.id.stocks_feed_wv);
        return web != null ? web : zone(zone).findViewById(R.id.rss_feed_wv);
    }

    private static String marquee(String page) {
        // Cuts from the first <marquee to the end of the first </marquee>, and throws if either is
        // missing.
        return page.substring(page.indexOf("<marquee"), page.indexOf("</marquee>") + "</marquee>".length());
    }
}
