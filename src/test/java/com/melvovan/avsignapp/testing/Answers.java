package com.melvovan.avsignapp.testing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Portal answers as the attributes parser reads them; media items are MEDIA + file, 320*180, volume 50. */
public final class Answers {
    public static final String MEDIA = "https://content.example/media/";
    private static final File SAMPLES = new File("stubs/runs/player/media");

    private Answers() {}

    /** A video (type 1) or image (type 2) item. */
    public static String item(int type, int duration, String display, String file) {
        return String.format("{\"ID\":\"c\",\"Order\":1,\"Display\":\"%s\",\"Duration\":%d,\"Type\":%d,\"media\":{\"ID\":\"m\","
                + "\"Name\":\"%s\",\"Extension\":\"x\",\"URL\":\"%s%s\",\"ThumbnailURL\":\"null\",\"Resolution\":\"320*180\",\"Volume\":50}}",
                display, duration, type, file, MEDIA, file);
    }

    public static String zone(String name, int left, int top, int width, int height, int zIndex, String... items) {
        return String.format("{\"name\":\"%s\",\"Left\":%d,\"Top\":%d,\"Width\":%d,\"Height\":%d,\"ZIndex\":%d,\"Content\":[%s]}",
                name, left, top, width, height, zIndex, String.join(",", items));
    }

    public static String presentation(int duration, String background, boolean rotate, String... zones) {
        return String.format("{\"name\":\"p\",\"duration\":%d,\"BackgroundImage\":\"%s\",\"BackgroundColor\":\"#000000\",\"IsRotate\":%b,\"zone\":[%s]}",
                duration, background, rotate, String.join(",", zones));
    }

    /** A schedule; days is the JSON array of seven flags, Monday first. */
    public static String schedule(int type, boolean allDay, String days, String startDay, String endDay, String monthly,
                                  String start, String end, boolean isDefault, String... presentations) {
        return String.format("{\"ID\":\"s\",\"Name\":\"s\",\"radioURL\":\"null\",\"Type\":%d,\"IsScreenoff\":false,\"AllDay\":%b,\"Days\":%s,"
                + "\"StartDay\":\"%s\",\"EndDay\":\"%s\",\"MonthlyDays\":\"%s\",\"StartTime\":\"%s\",\"EndTime\":\"%s\",\"isDefault\":%b,"
                + "\"Presentation\":[%s]}", type, allDay, days, startDay, endDay, monthly, start, end, isDefault, String.join(",", presentations));
    }

    /** A default all-day schedule. */
    public static String always(String... presentations) {
        return schedule(0, true, "[true,true,true,true,true,true,true]", "null", "null", "", "null", "null", true, presentations);
    }

    /** A registered answer with these schedules and every flag false. */
    public static String answer(String... schedules) {
        return "{\"IsAppExit\":false,\"IsUpdated\":false,\"IsDiskCleanup\":false,\"IsPreview\":false,\"UserName\":\"lobby\",\"width\":1280,"
                + "\"height\":720,\"background\":\"#000000\",\"ConnectionInterval\":2,\"ImagesList\":[],\"VideosList\":[],"
                + "\"schedules\":[" + String.join(",", schedules) + "],\"RegisterURL\":null,\"HexCode\":\"ab12cd\"}";
    }

    /** The answer with this flag (IsUpdated, IsDiskCleanup, ...) set. */
    public static String flag(String answer, String name) {
        return answer.replace("\"" + name + "\":false", "\"" + name + "\":true");
    }

    public static void write(File run, String name, String json) throws IOException {
        File file = new File(run, "portal/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies files of stubs/runs/player/media into dir. */
    public static void media(File dir, String... names) throws IOException {
        dir.mkdirs();
        for (String name : names) {
            Files.copy(new File(SAMPLES, name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
