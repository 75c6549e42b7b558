// Hot-patch server stand-in (not the real gateway): an HTTP server on this machine that answers
// the gateway's getHotPatchUpdate API from the patches published to it, and serves their files.
// Starting it points the gateway stand-in (system property "mtop.gateway") at it.
package hotpatch;

import com.alibaba.wukong.auth.JsonCodec;
import com.alibaba.wukong.auth.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class HotPatchServer {

    static final String API = "mtop.taobao.client.getHotPatchUpdate";

    /** One published patch. */
    static class Patch {
        String mainVersion;
        String group;
        String version;
        String name;
        byte[] file;
    }

    private static HotPatchServer sInstance;

    private final HttpServer http;
    private final String base;
    private final Set<String> supported = new CopyOnWriteArraySet<String>();
    private final List<Patch> patches = new CopyOnWriteArrayList<Patch>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** The business fields of the last query, and its ttid. */
    public volatile Map<String, Object> lastQuery;
    public volatile String lastTtid;

    private HotPatchServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + http.getAddress().getPort() + "/";
        http.createContext("/gw/", this::gateway);
        http.createContext("/files/", this::file);
        http.start();
        System.setProperty("mtop.gateway", base + "gw/");
    }

    public static synchronized HotPatchServer start() {
        if (sInstance == null) {
            try {
                sInstance = new HotPatchServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /** The app version takes hot patches. */
    public void supportApp(String mainVersion) {
        supported.add(mainVersion);
    }

    /** Publishes a patch; returns the URL its file is served at. */
    public String publish(String mainVersion, String group, String version, byte[] file) {
        Patch p = new Patch();
        p.mainVersion = mainVersion;
        p.group = group;
        p.version = version;
        p.name = group + "-" + version + ".patch";
        p.file = file;
        patches.add(p);
        files.put(p.name, file);
        return base + "files/" + p.name;
    }

    private void gateway(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        String api = path.length > 2 ? path[2] : "";
        reply.put("api", api);
        reply.put("v", path.length > 3 ? path[3] : "");
        if (!API.equals(api)) {
            reply.put("ret", new String[] {"FAIL_SYS_API_NOT_FOUNDED::no such api"});
        } else {
            JsonObject data = JsonCodec.parseJsonObject(query.get("data"));
            lastQuery = data;
            lastTtid = query.get("ttid");
            reply.put("ret", new String[] {"SUCCESS::ok"});
            reply.put("data", answer(data));
        }
        send(exchange, 200, JsonCodec.serialize(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> answer(JsonObject query) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        String mainVersion = String.valueOf(query.get("mainVersion"));
        if (!supported.contains(mainVersion)) {
            data.put("support", "false");
            return data;
        }
        data.put("support", "true");
        Patch latest = null;
        for (Patch p : patches) {
            if (p.mainVersion.equals(mainVersion) && p.group.equals(query.get("group"))
                    && newer(p.version, String.valueOf(query.get("patchVersion")))) {
                latest = latest == null || newer(p.version, latest.version) ? p : latest;
            }
        }
        if (latest != null) {
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("url", base + "files/" + latest.name);
            info.put("md5", digest("MD5", latest.file));
            info.put("sign", digest("SHA-256", latest.file));
            info.put("size", String.valueOf(latest.file.length));
            info.put("version", latest.version);
            data.put("updateInfo", info);
        }
        return data;
    }

    private static boolean newer(String version, String than) {
        try {
            return Long.parseLong(version) > Long.parseLong(than);
        } catch (NumberFormatException e) {
            return version.compareTo(than) > 0;
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String digest(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
