package com.melvovan.avsignapp.testing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Sends {@code https://HOST/PATH?QUERY} to {@code http://127.0.0.1:PORT/HOST/PATH?QUERY} for every
 * host listed in {@link #HOSTS}, without touching product code.
 *
 * <p>{@link URL#setURLStreamHandlerFactory} works once per JVM, and every Robolectric sandbox loads
 * its own copy of this class (so a static flag here is NOT shared between test classes that run in
 * different sandboxes). Therefore all state lives in System properties, and the installed factory
 * uses JDK classes only; whichever sandbox installs it, every sandbox's route() steers it.
 */
public final class HttpsRedirect {
    /** Port of the local stand-in; when unset, https goes to the JDK's own handler. */
    public static final String PORT = "standin.https.port";
    /** Comma list of hosts to redirect: "*" = all, "a.example" = exact, ".amazonaws.com" = suffix. */
    public static final String HOSTS = "standin.https.hosts";
    private static final String INSTALLED = "standin.https.factoryInstalled";

    private HttpsRedirect() {}

    /** Redirect https for {@code hosts} to 127.0.0.1:{@code port}. Call from @Before. */
    public static void route(int port, String hosts) {
        install();
        System.setProperty(HOSTS, hosts);
        System.setProperty(PORT, Integer.toString(port));
    }

    /** Stop redirecting (call from @After); the factory stays installed but passes https through. */
    public static void clear() {
        System.clearProperty(PORT);
        System.clearProperty(HOSTS);
    }

    /** Installs the factory once per JVM; safe to call from any sandbox / test class. */
    public static void install() {
        synchronized (System.getProperties()) { // one lock object for all sandboxes
            if (System.getProperty(INSTALLED) != null) {
                return; // installed by this or another sandbox's copy of this class
            }
            URL jdkHttps;
            try {
                jdkHttps = new URL("https://jdk-default-handler.invalid/"); // keeps the JDK https handler
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
            try {
                URL.setURLStreamHandlerFactory(new Factory(jdkHttps));
            } catch (Error e) { // "factory already defined" by someone else: cannot redirect
                throw new IllegalStateException("a foreign URLStreamHandlerFactory is installed", e);
            }
            System.setProperty(INSTALLED, "true");
        }
    }

    /** Where {@code u} is sent, or null when it is not redirected. */
    public static URL target(URL u) throws MalformedURLException {
        String port = System.getProperty(PORT);
        if (port == null || !matches(u.getHost(), System.getProperty(HOSTS, "*"))) {
            return null;
        }
        return new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + u.getHost() + u.getFile());
    }

    static boolean matches(String host, String patterns) {
        host = host.toLowerCase(java.util.Locale.ROOT);
        for (String p : patterns.split(",")) {
            p = p.trim().toLowerCase(java.util.Locale.ROOT);
            if (p.equals("*") || p.equals(host) || (p.startsWith(".") && host.endsWith(p))) {
                return true;
            }
        }
        return false;
    }

    private static final class Factory implements URLStreamHandlerFactory {
        private final URL jdkHttps;

        Factory(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equalsIgnoreCase(protocol) ? new Handler(jdkHttps) : null; // null: JDK default
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            URL target = target(u);
            if (target != null) {
                return target.openConnection(Proxy.NO_PROXY);
            }
            // not redirected: same URL, but parsed with the JDK's https handler (inherited from the context URL)
            URL real = new URL(jdkHttps, u.toExternalForm());
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }

        /** No DNS look-ups from URL.equals/hashCode for the fake hosts. */
        @Override
        protected synchronized InetAddress getHostAddress(URL u) {
            return null;
        }
    }
}
