// Analytics server stand-in (not the real server): an HTTP server on this machine answering the
// usage-tracking runtime's /rest/ur (record upload), /rest/er (error reports), /rest/gc (default
// configuration) and /rest/tgc (trace configuration). Starting it points the runtime at it
// through the "ut.server" setting.
package utserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AnalyticsServer {

    /** One configuration entry: its content (JSON text) and version. */
    static class Entry {
        final Object content;
        final long t;

        Entry(Object content, long t) {
            this.content = content;
            this.t = t;
        }
    }

    private static AnalyticsServer sInstance;

    private final HttpServer http;
    /** Every uploaded record line, oldest first, the app key of each upload, and every error report. */
    public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> uploadKeys = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /** The "cf" each configuration request sent. */
    public final List<String> configRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Map<String, Entry>> configs = new ConcurrentHashMap<String, Map<String, Entry>>();
    private volatile long version;

    private AnalyticsServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to set "ut.server".
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/rest/", this::handle);
        http.start();
        System.setProperty("ut.server", "http://localhost:" + http.getAddress().getPort());
    }

    public static synchronized AnalyticsServer start() {
        if (sInstance == null) {
            try {
                sInstance = new AnalyticsServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /**
     * Publishes a configuration entry for "gc" (default) or "tgc" (trace); content is JSON text
     * or a plain string. Each publish gives the entry a newer version.
     */
    public synchronized void publish(String channel, String biz, String content) {
        Object value;
        try {
            value = content.startsWith("[") ? new JSONArray(content)
                    : content.startsWith("{") ? new JSONObject(content) : content;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        configs.computeIfAbsent(channel, k -> new ConcurrentHashMap<String, Entry>()).put(biz, new Entry(value, ++version));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject();
        try {
            reply.put("success", "success");
            if (path.endsWith("/ur")) {
                uploadKeys.add(form.get("ak"));
                for (String line : form.getOrDefault("data", "").split("\n")) {
                    if (!line.isEmpty()) {
                        records.add(line);
                    }
                }
            } else if (path.endsWith("/er")) {
                errors.add(form.get("e"));
            } else if (path.endsWith("/gc") || path.endsWith("/tgc")) {
                String cf = form.getOrDefault("cf", "");
                configRequests.add(cf);
                JSONObject known = cf.isEmpty() ? new JSONObject() : new JSONObject(cf);
                JSONObject data = new JSONObject();
                for (Map.Entry<String, Entry> e : configs.getOrDefault(path.endsWith("/gc") ? "gc" : "tgc",
                        Collections.<String, Entry>emptyMap()).entrySet()) {
                    JSONObject clientSide = known.optJSONObject(e.getKey());
                    // The client's cf maps each key to the version it holds, and a matching "t" is
                    // answered with "gc_304" in place of the content. For example, after the first
                    // publish the version is 1, so a cf of {"biz":{"t":1}} gets "gc_304" until the
                    // next publish moves that entry to 2.
                    boolean same = clientSide != null && clientSide.optLong("t") == e.getValue().t;
                    data.put(e.getKey(), new JSONObject().put("t", e.getValue().t)
                            .put("content", same ? "gc_304" : e.getValue().content));
                }
                reply.put("data", data);
            } else {
                reply.put("success", "fail");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }
}
