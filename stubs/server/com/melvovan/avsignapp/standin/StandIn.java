// Stand-in servers for the hosts the app names (test code: the app never holds them). One local
// HTTP server (JDK HttpServer on 127.0.0.1, a free port): the https routing of the tests sends
// https://HOST/PATH?QUERY here as /HOST/PATH?QUERY, and each call is answered by the route whose
// host pattern matches first.
package com.melvovan.avsignapp.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves every test host from one local HttpServer. serve takes the first path segment as the host
 * and records each Call in calls. It then hands the call to the first route, in insertion order,
 * whose pattern matches; route() keeps "*" last. A route that throws gets a 500 carrying the
 * exception's text. Unlike real hosts, every reply closes its connection.
 */
public final class StandIn implements AutoCloseable {

    /** One request as the app sent it. */
    public static final class Call {
        public final String method, host, path, rawQuery;
        public final Headers headers;
        public final byte[] body;

        Call(String method, String host, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        /** A query parameter's value with %20 read as a space (the app encodes nothing else), or null. */
        public String query(String name) {
            if (rawQuery == null) return null;
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    // A literal + stays a plus here, not a space as in URLDecoder's form decoding,
                    // because it is escaped to %2B first; only %-escapes are decoded.
                    return URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (rawQuery == null ? "" : "?" + rawQuery);
        }
    }

    public static final class Reply {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Reply handle(Call call) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final File folder;
    public final Portal portal;
    public final AwsStandIn aws;

    /** The stand-ins for one run folder: the portal's answers, then static files for every other host. */
    public StandIn(File folder) throws IOException {
        this.folder = folder;
        this.portal = new Portal(new File(folder, "portal"));
        route("www.signage-portal.example", portal);
        route("www.player-portal.example", portal);
        route("api.openweathermap.org", new OpenWeatherMap(new File(folder, "weather.json")));
        route("cloud.iexapis.com", new Iex(new File(folder, "stocks.json")));
        this.aws = new AwsStandIn(new File(folder, "s3"));
        route(".amazonaws.com", aws);
        route("*", new StaticFiles(folder));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Host pattern: "*", an exact host, or ".suffix". A route added later is tried before "*". */
    public synchronized StandIn route(String hostPattern, Route route) {
        Route any = routes.remove("*");
        routes.put(hostPattern, route);
        if (any != null && !hostPattern.equals("*")) routes.put("*", any);
        return this;
    }

    /** How many calls reached this host and path. */
    public long callsTo(String host, String path) {
        return calls.stream().filter(c -> c.host.equals(host) && c.path.equals(path)).count();
    }

    static boolean matches(String host, String pattern) {
        host = host.toLowerCase(Locale.ROOT);
        return pattern.equals("*") || pattern.equals(host) || (pattern.startsWith(".") && host.endsWith(pattern));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String raw = uri.getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            String path = URI.create(slash < 0 ? "/" : raw.substring(slash)).getPath();
            Call call = new Call(ex.getRequestMethod(), host, path, uri.getRawQuery(),
                    ex.getRequestHeaders(), readAll(ex.getRequestBody()));
            calls.add(call);
            Route route = null;
            synchronized (this) {
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    if (matches(host, e.getKey())) {
                        route = e.getValue();
                        break;
                    }
                }
            }
            send(ex, route.handle(call));
        } catch (Throwable t) {
            send(ex, new Reply(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Connection", "close"); // no kept-alive connection for a client to retry on
        // HttpServer treats length -1 as no body, so a HEAD request or an empty reply sends
        // headers only.
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || r.body.length == 0;
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
