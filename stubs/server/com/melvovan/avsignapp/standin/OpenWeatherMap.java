// Stand-in for OpenWeatherMap's current weather API (api.openweathermap.org/data/2.5/weather):
// answers lat, lon and units with the observation of the run's data file (weather.json, a list of
// observations in the API's shape, temperatures in Celsius and wind in m/s) whose coord matches,
// converted to the units asked for (metric as stored, imperial in Fahrenheit and mph, else Kelvin);
// an unknown place answers cod 404. The appid is not checked.
package com.melvovan.avsignapp.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class OpenWeatherMap implements StandIn.Route {

    private final File data;

    OpenWeatherMap(File data) {
        this.data = data;
    }

    @Override
    public StandIn.Reply handle(StandIn.Call call) throws IOException {
        if (!call.path.equals("/data/2.5/weather")) {
            return StandIn.Reply.json(404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(call.query("lat"));
            lon = Double.parseDouble(call.query("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            return StandIn.Reply.json(400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
        }
        JsonArray places = data.isFile()
                ? new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()
                : new JsonArray();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject().deepCopy();
            JsonObject coord = place.getAsJsonObject("coord");
            if (Math.abs(coord.get("lat").getAsDouble() - lat) < 1e-4 && Math.abs(coord.get("lon").getAsDouble() - lon) < 1e-4) {
                convert(place, call.query("units"));
                place.addProperty("cod", 200);
                return StandIn.Reply.json(200, place.toString());
            }
        }
        return StandIn.Reply.json(404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
    }

    private static void convert(JsonObject place, String units) {
        if ("metric".equals(units)) return;
        JsonObject main = place.getAsJsonObject("main");
        for (String key : new String[]{"temp", "feels_like", "temp_min", "temp_max"}) {
            if (!main.has(key)) continue;
            double c = main.get(key).getAsDouble();
            main.addProperty(key, Math.round(("imperial".equals(units) ? c * 9 / 5 + 32 : c + 273.15) * 100) / 100.0);
        }
        JsonObject wind = place.getAsJsonObject("wind");
        if ("imperial".equals(units) && wind != null && wind.has("speed")) {
            wind.addProperty("speed", Math.round(wind.get("speed").getAsDouble() * 2.23694 * 100) / 100.0);
        }
    }
}
