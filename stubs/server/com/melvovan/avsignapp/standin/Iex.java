// Stand-in for IEX Cloud's batch quotes (cloud.iexapis.com/stable/stock/market/batch): answers the
// requested symbols (comma list, spaces stripped, any case) with the quotes of the run's data file
// (stocks.json: symbol -> quote fields), keyed by symbol with a "quote" object holding the fields
// named by filter (all when none); symbols not in the file are left out. The token is not checked.
package com.melvovan.avsignapp.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Iex implements StandIn.Route {

    private final File data;

    Iex(File data) {
        this.data = data;
    }

    @Override
    public StandIn.Reply handle(StandIn.Call call) throws IOException {
        if (!call.path.equals("/stable/stock/market/batch")) {
            return new StandIn.Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        String symbols = call.query("symbols");
        if (symbols == null || symbols.trim().isEmpty() || !"quote".equals(call.query("types"))) {
            return new StandIn.Reply(400, "text/plain", "Invalid symbols or types".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject quotes = data.isFile()
                ? new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        String filter = call.query("filter");
        List<String> fields = filter == null ? null : Arrays.asList(filter.split(","));
        JsonObject answer = new JsonObject();
        for (String symbol : symbols.split(",")) {
            symbol = symbol.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
            if (!quotes.has(symbol)) continue;
            JsonObject quote = new JsonObject();
            quotes.getAsJsonObject(symbol).entrySet().forEach(f -> {
                if (fields == null || fields.contains(f.getKey())) quote.add(f.getKey(), f.getValue());
            });
            JsonObject section = new JsonObject();
            section.add("quote", quote);
            answer.add(symbol, section);
        }
        return StandIn.Reply.json(200, answer.toString());
    }
}
