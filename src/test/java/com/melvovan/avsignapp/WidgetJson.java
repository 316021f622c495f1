/*
 * Builds the JSON text of a portal answer by plain string concatenation: widget() makes one
 * content item, zone() wraps items into a zone, and answer() wraps zones into a single all-day
 * default schedule with one presentation. write() stores that text as portal/01-widgets.json in a
 * run folder for Host to read. shown() then polls through Host until the fragment in a given zone
 * has the expected class and a view.
 */
package com.melvovan.avsignapp;

import android.app.Activity;
import android.app.Fragment;

import com.melvovan.avsignapp.testing.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Portal answers with one presentation whose zones hold widgets, for the widget tests. */
final class WidgetJson {
    private WidgetJson() {
    }

    /** A registered answer downloading the given URLs (names are their file names), with one presentation. */
    static String answer(boolean rotate, String[] downloads, String... zones) {
        StringBuilder list = new StringBuilder();
        for (String url : downloads) {
            if (list.length() > 0) list.append(',');
            list.append("{\"Name\":\"").append(new File(url).getName()).append("\",\"URL\":\"").append(url).append("\"}");
        }
        // rotate fills IsRotate and the zones are joined with commas inside the presentation's
        // zone array; every other field is fixed text, including the presentation duration of 600.
        return "{\"IsAppExit\":false,\"IsUpdated\":false,\"IsDiskCleanup\":false,\"IsPreview\":false,\"UserName\":\"lobby\","
                + "\"width\":1280,\"height\":720,\"background\":\"#000000\",\"ConnectionInterval\":2,\"ImagesList\":[],"
                + "\"VideosList\":[" + list + "],\"schedules\":[{\"ID\":\"s1\",\"Name\":\"All day\",\"radioURL\":\"null\","
                + "\"Type\":0,\"IsScreenoff\":false,\"AllDay\":true,\"Days\":[true,true,true,true,true,true,true],"
                + "\"StartDay\":\"null\",\"EndDay\":\"null\",\"MonthlyDays\":\"\",\"StartTime\":\"null\",\"EndTime\":\"null\","
                + "\"isDefault\":true,\"Presentation\":[{\"name\":\"widgets\",\"duration\":600,\"BackgroundImage\":\"\","
                + "\"BackgroundColor\":\"#000000\",\"IsRotate\":" + rotate + ",\"zone\":[" + String.join(",", zones)
                + "]}]}],\"RegisterURL\":null,\"HexCode\":\"ab12cd\"}";
    }

    /** A zone at the top-left with the given z-index (ZoneMaker's container id) and size. */
    static String zone(int z, int width, int height, String... contents) {
        // Every zone sits at Left 0, Top 0, so zones overlap; ZIndex tells them apart and is also
        // the container id that shown() looks up.
        return "{\"name\":\"z" + z + "\",\"Left\":0,\"Top\":0,\"Width\":" + width + ",\"Height\":" + height
                + ",\"ZIndex\":" + z + ",\"Content\":[" + String.join(",", contents) + "]}";
    }

    /** A widget item; params are name, value pairs. */
    static String widget(int order, String type, int duration, String... params) {
        StringBuilder p = new StringBuilder();
        // params is read two at a time as name, value; an odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            if (p.length() > 0) p.append(',');
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again; a value a"b becomes a\"b. Names are not escaped.
            p.append("{\"Name\":\"").append(params[i]).append("\",\"Value\":\"")
                    .append(params[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        // The item's ID, Order and widget ID all come from order (order 2 gives c2 and w2), and
        // type fills both the widget's Name and Type.
        return "{\"ID\":\"c" + order + "\",\"Order\":" + order + ",\"Display\":\"Fit\",\"Duration\":" + duration
                + ",\"Type\":0,\"Widget\":{\"ID\":\"w" + order + "\",\"Name\":\"" + type + "\",\"Type\":\"" + type
                + "\",\"URL\":\"null\",\"ThumbnailURL\":\"null\",\"WidgetParam\":[" + p + "]}}";
    }

    /**
     * The file name is fixed, so a second write into the same run folder replaces the first
     * answer.
     */
    static void write(File run, String answer) throws Exception {
        File portal = new File(run, "portal");
        portal.mkdirs();
        Files.write(new File(portal, "01-widgets.json").toPath(), answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The fragment ZoneMaker placed in zone id (1-based by z-order), once its view exists. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(Host host, int zone, Class<T> type) {
        // A one-element array lets the lambda pass the last found fragment out, since captured
        // locals must be effectively final.
        Fragment[] found = new Fragment[1];
        host.runUntil(() -> {
            Activity a = host.current();
            // The activity is read again on each poll, because the current activity can change
            // while the app advances.
            found[0] = a == null ? null : a.getFragmentManager().findFragmentById(zone);
            return type.isInstance(found[0]) && found[0].getView() != null;
        }, 60000, type.getSimpleName() + " in zone " + zone);
        // The unchecked cast holds because the wait only ends once type.isInstance is true for the
        // stored fragment.
        return (T) found[0];
    }
}
