// IM server stand-in (not the real server): an in-memory server on this machine that the LWP
// stand-in connects to over an in-memory pipe. Every answer is computed from the calls it got.
package imserver;

import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ImServer {

    /** Handles the requests of one URI; what it returns is the reply body. */
    public interface Route {
        Object handle(Call call);
    }

    /** Runs after a reply went out, e.g. to push what the client now needs. */
    public interface AfterReply {
        void after(ServerConnection connection, Request request, Response response);
    }

    private static final ImServer INSTANCE = new ImServer();

    /** URIs served without a token. */
    static final List<String> NO_AUTH = Arrays.asList("/r/OAuthI/refreshToken", "/r/OAuthI/login",
            "/r/OAuthI/sendLoginSms", "/r/OAuthI/alogin", "/reg", "/unreg");

    final PrivateKey privateKey;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "imserver");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final List<AfterReply> afterReplies = new CopyOnWriteArrayList<AfterReply>();
    final List<ServerConnection> connections = new CopyOnWriteArrayList<ServerConnection>();

    public final Accounts accounts;
    public final SyncDesk sync;
    public final SettingDesk settings;
    public final TraceDesk traces;
    public final UploadDesk uploads;
    public final ImDesk im;
    public final FollowDesk follows;
    public final StatusDesk status;

    private ImServer() {
        privateKey = loadKey("/imserver/server-key.pem");
        accounts = new Accounts(this);
        sync = new SyncDesk(this);
        settings = new SettingDesk(this);
        traces = new TraceDesk(this);
        uploads = new UploadDesk(this);
        im = new ImDesk(this);
        follows = new FollowDesk(this);
        status = new StatusDesk(this);
    }

    public static ImServer getInstance() {
        return INSTANCE;
    }

    /** A client connects: frames for it go to toClient; what it returns takes the client's frames. */
    public Consumer<byte[]> accept(Consumer<byte[]> toClient) {
        final ServerConnection connection = new ServerConnection(this, toClient);
        connections.add(connection);
        return frame -> thread.execute(() -> {
            if (frame == null) {
                connection.close();
            } else {
                connection.receive(frame);
            }
        });
    }

    void route(String uri, Route route) {
        routes.put(uri, route);
    }

    void afterReply(AfterReply hook) {
        afterReplies.add(hook);
    }

    Object dispatch(ServerConnection connection, Request request) {
        long uid = 0;
        if (!NO_AUTH.contains(request.getUri())) {
            uid = accounts.uidOf(request.getHeader("token"));
            if (uid == 0) {
                throw new ServerError(401, "401", "token invalid");
            }
        }
        Route route = routes.get(request.getUri());
        if (route == null) {
            throw new ServerError(404, "404", "no such uri " + request.getUri());
        }
        return route.handle(new Call(connection, request, uid));
    }

    void afterReply(ServerConnection connection, Request request, Response response) {
        for (AfterReply hook : afterReplies) {
            hook.after(connection, request, response);
        }
    }

    void closed(ServerConnection connection) {
        connections.remove(connection);
    }

    /** Pushes body on topic to each connection signed in as uid; each answer goes to ack. */
    public void push(long uid, String topic, Object body, Consumer<Response> ack) {
        execute(() -> {
            for (ServerConnection c : connectionsOf(uid)) {
                c.push("/push/" + topic, body, ack);
            }
        });
    }

    /** The connections signed in as uid. */
    public List<ServerConnection> connectionsOf(long uid) {
        List<ServerConnection> out = new ArrayList<ServerConnection>();
        for (ServerConnection c : connections) {
            if (c.uid == uid) {
                out.add(c);
            }
        }
        return out;
    }

    /** Runs work on the server thread, in order with the requests. */
    public void execute(Runnable work) {
        thread.execute(work);
    }

    /** Drops every connection, as a server restart does; clients reconnect. */
    public void dropConnections() {
        execute(() -> {
            for (ServerConnection c : connections) {
                c.close();
            }
        });
    }

    private static PrivateKey loadKey(String resource) {
        try (InputStream in = ImServer.class.getResourceAsStream(resource)) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception e) {
            throw new IllegalStateException("no server key", e);
        }
    }
}
