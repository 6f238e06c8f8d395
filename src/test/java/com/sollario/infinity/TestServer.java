/*
 * Gives tests a local HTTP endpoint whose answer they can change between requests and whose
 * received URIs they can inspect afterwards. Requests are handled on the server's own thread while
 * tests read requests and write status, body and cacheControl from theirs, which is why the list
 * is synchronized and those fields volatile. Callers construct it, call proxyFixedHosts before the
 * app sends anything, and close it at the end so the JVM proxy properties don't outlive it;
 * waitFor pumps the main looper while background threads finish.
 */
package com.sollario.infinity;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A JDK HttpServer on 127.0.0.1 that records each request and answers with the status, body and
 * Cache-Control set. The app's fixed hosts reach it through the JVM proxy setting.
 */
public class TestServer implements HttpHandler, Closeable {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile int status = 200;
    public volatile String body = "";
    /**
     * Null by default, and then no Cache-Control header is sent.
     */
    public volatile String cacheControl;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the OS pick a free port and backlog 0 takes the system default, so parallel
        // servers don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Builds an address that reaches the server directly, without the proxy.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends every request for a host other than this machine here. */
    public void proxyFixedHosts() {
        // Only the http.* properties are set, so HTTPS requests are not redirected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Proxied requests carry an absolute URI, so entries hold host, path and query, which is
        // why tests compare them with endsWith.
        requests.add(exchange.getRequestURI().toString());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (cacheControl != null) {
            exchange.getResponseHeaders().add("Cache-Control", cacheControl);
        }
        // A length of -1 tells HttpExchange there is no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // The properties are cleared before stopping so later requests aren't routed to a closed
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            // Fails the test with "timed out" once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping lets the server and background threads progress; each round then idles the
            // main looper to deliver what they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
