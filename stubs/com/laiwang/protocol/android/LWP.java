// Stand-in for the long-connection client (com.laiwang.protocol.android.LWP): not the real library.
// It connects to the IM server stand-in (imserver) over an in-memory pipe, runs the project's
// ClientSession handshake and encrypted Data frames, and carries requests, replies and pushes as
// pack-coded payloads.
package com.laiwang.protocol.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.wukong.auth.ClientSession;
import com.alibaba.wukong.auth.DataPacket;
import com.alibaba.wukong.auth.Packet;
import com.alibaba.wukong.auth.PacketCodec;
import com.alibaba.wukong.auth.SessionListener;
import com.laiwang.idl.client.push.ReceiverMessageHandler;
import com.laiwang.pack.PackCodec;
import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;
import com.laiwang.protocol.lang.Callback;

import imserver.ImServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The long connection. initialize reads the app's Extension class from the manifest meta-data
 * "lwp.extension" (a constructor taking a Context); initializeWithoutService takes it directly.
 */
public final class LWP {

    /** Told when the connection is authenticated, and when it is dropped or signed out. */
    public interface StateListener {
        void onConnected();

        void onDisconnected(String reason);
    }

    public static final String EXTENSION_META = "lwp.extension";
    /** Server name sent in the handshake, and the classpath resource of the server's certificate. */
    private static final String SERVER_NAME = "imserver";
    private static final String SERVER_CERT = "/imserver/server-cert.pem";
    private static final long RECONNECT_DELAY_MS = 300;

    private static final Map<String, Receive<Request, Response>> SUBSCRIBERS =
            new ConcurrentHashMap<String, Receive<Request, Response>>();
    private static final List<StateListener> LISTENERS = new CopyOnWriteArrayList<StateListener>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemon("lwp-timer"));

    private static Extension sExtension;
    private static volatile Connection sConnection;

    private LWP() {
    }

    public static synchronized void initialize(Context context) {
        initializeWithoutService(context, extensionFromManifest(context));
    }

    public static synchronized void initializeWithoutService(Context context, Extension extension) {
        sExtension = extension;
        if (sConnection == null) {
            connect();
        }
    }

    /**
     * A new connection. It is the current one before its handshake goes out, so the auth that
     * follows the handshake is sent on it.
     */
    private static synchronized void connect() {
        Connection c = new Connection();
        sConnection = c;
        c.start();
    }

    public static synchronized void initializeProcessor(Context context, Class<? extends ReceiveService> processor) {
        initialize(context.getApplicationContext());
        context.startService(new Intent(context, processor));
    }

    public static void subscribe(String uri, Receive<Request, Response> receive) {
        SUBSCRIBERS.put(uri, receive);
    }

    /** Drops the connection's authentication; the connection itself stays up. */
    public static void logout() {
        Connection c = sConnection;
        if (c != null) {
            c.logout();
        }
    }

    /** Authenticates the connection with the user's token on the extension's auth URI. */
    public static void auth(String token) {
        Connection c = sConnection;
        if (c != null) {
            c.auth(token);
        }
    }

    /** Sends a request; the reply (or a 503 when there is no connection) goes to callback. */
    public static void send(Request request, Callback<Response> callback) {
        Connection c = sConnection;
        if (c == null) {
            callback.apply(error(request.getMid(), 503, "no connection"));
        } else {
            c.send(request, callback);
        }
    }

    public static void addStateListener(StateListener listener) {
        LISTENERS.add(listener);
    }

    private static Extension extensionFromManifest(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String name = meta == null ? null : meta.getString(EXTENSION_META);
            if (name == null) {
                return null;
            }
            return (Extension) Class.forName(name).getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalStateException("can not create the extension", e);
        }
    }

    private static Response error(String mid, int status, String reason) {
        return new Response(status, mid, Arrays.asList(String.valueOf(status), reason));
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static byte[] certificate() {
        try (InputStream in = LWP.class.getResourceAsStream(SERVER_CERT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("no server certificate", e);
        }
    }

    /** One connection to the server: handshake, then encrypted Data frames both ways. */
    static final class Connection implements SessionListener {
        private static final String CLOSED_BY_SERVER = "connection closed by server";
        private final ClientSession session;
        private final ExecutorService io = Executors.newSingleThreadExecutor(daemon("lwp-io"));
        private final Consumer<byte[]> server;
        private final Map<String, Callback<Response>> pending = new ConcurrentHashMap<String, Callback<Response>>();
        private final List<byte[]> queued = new ArrayList<byte[]>();
        private boolean open;
        private volatile boolean closed;
        volatile boolean authed;

        Connection() {
            session = new ClientSession(SERVER_NAME, certificate(), "lwp-android", null);
            server = ImServer.getInstance().accept(new Consumer<byte[]>() {
                @Override
                public void accept(final byte[] frame) {
                    if (!closed) {
                        try {
                            io.execute(new Runnable() {
                                @Override
                                public void run() {
                                    receive(frame);
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            // closed meanwhile
                        }
                    }
                }
            });
        }

        void start() {
            try {
                write(session.buildHandshakeRequest());
            } catch (Exception e) {
                onFailed("handshake request failed: " + e);
            }
        }

        private void receive(byte[] frame) {
            if (closed) {
                return;
            }
            if (frame == null) {
                onFailed(CLOSED_BY_SERVER);
                return;
            }
            List<byte[]> messages = new ArrayList<byte[]>();
            session.processIncoming(ByteBuffer.wrap(frame), messages, this);
            for (byte[] message : messages) {
                handle((List<?>) PackCodec.unpack(message));
            }
        }

        private void handle(List<?> wire) {
            if (((Number) wire.get(0)).intValue() == 1) {
                Response response = Response.fromWire(wire);
                Callback<Response> callback = pending.remove(response.getMid());
                if (callback != null) {
                    callback.apply(response);
                }
                return;
            }
            final Request request = Request.fromWire(wire);
            Callback<Response> reply = new Callback<Response>() {
                @Override
                public void apply(Response response) {
                    sendPayload(PackCodec.pack(response.toWire()));
                }
            };
            Receive<Request, Response> receive = SUBSCRIBERS.get(request.getUri());
            if (receive != null) {
                receive.apply(request, reply);
            } else if (!request.getUri().startsWith("/push/")
                    || !ReceiverMessageHandler.dispatch(request.getUri().substring(6), request, reply)) {
                reply.apply(error(request.getMid(), 404, "no receiver for " + request.getUri()));
            }
        }

        void send(final Request request, final Callback<Response> callback) {
            if (closed) {
                callback.apply(error(request.getMid(), 503, "connection closed"));
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            Extension ext = sExtension;
            if (ext != null) {
                putAll(headers, ext.vipParams());
                putAll(headers, ext.cacheHeaders());
            }
            headers.putAll(request.getHeaders());
            final boolean isAuth = ext != null && request.getUri().equals(ext.authUri());
            pending.put(request.getMid(), new Callback<Response>() {
                @Override
                public void apply(Response response) {
                    if (response.getStatus() == 401 && !isAuth && sExtension != null) {
                        sExtension.tokenInvalid();
                    }
                    callback.apply(response);
                }
            });
            sendPayload(PackCodec.pack(Arrays.asList(0, request.getUri(), request.getMid(), headers, request.getBody())));
        }

        private static void putAll(Map<String, String> to, Map<String, String> from) {
            if (from != null) {
                for (Map.Entry<String, String> e : from.entrySet()) {
                    if (e.getValue() != null) {
                        to.put(e.getKey(), e.getValue());
                    }
                }
            }
        }

        private synchronized void sendPayload(byte[] payload) {
            if (!open) {
                queued.add(payload);
                return;
            }
            List<DataPacket> packets = new ArrayList<DataPacket>();
            session.splitPayload(payload, packets);
            for (DataPacket packet : packets) {
                write(packet);
            }
        }

        private synchronized void write(Packet packet) {
            ByteBuffer buf = PacketCodec.encodePacket(packet);
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            server.accept(bytes);
        }

        void auth(String token) {
            final Extension ext = sExtension;
            if (ext == null || token == null) {
                return;
            }
            Request.Builder builder = Request.request(ext.authUri()).headers(ext.authHeaders()).header("token", token);
            builder.header("app-secret", ext.appSecret());
            send(builder.build(), new Callback<Response>() {
                @Override
                public void apply(Response response) {
                    if (response.getStatus() == 200) {
                        authed = true;
                        ext.tokenAuthResult(TokenListener.AuthResult.SUCCESS);
                        for (StateListener listener : LISTENERS) {
                            listener.onConnected();
                        }
                    } else if (response.getStatus() == 401) {
                        ext.tokenAuthResult(TokenListener.AuthResult.INVALID);
                        ext.tokenInvalid();
                    } else {
                        ext.tokenAuthResult(TokenListener.AuthResult.FAILED);
                    }
                }
            });
        }

        void logout() {
            if (authed) {
                authed = false;
                send(Request.request("/unreg").build(), new Callback<Response>() {
                    @Override
                    public void apply(Response response) {
                    }
                });
                for (StateListener listener : LISTENERS) {
                    listener.onDisconnected("logout");
                }
            }
        }

        @Override
        public void onHandshakeDone() {
            List<byte[]> waiting;
            synchronized (this) {
                open = true;
                waiting = new ArrayList<byte[]>(queued);
                queued.clear();
            }
            for (byte[] payload : waiting) {
                sendPayload(payload);
            }
            if (sExtension != null) {
                sExtension.tokenRequired();
            }
        }

        @Override
        public void reAuth() {
            onHandshakeDone();
        }

        @Override
        public void onPing() {
            write(session.createPongControl());
        }

        @Override
        public void onPong() {
        }

        @Override
        public void onControl(byte[] msg) {
        }

        @Override
        public void refreshSession() {
            onFailed("session refused");
        }

        @Override
        public void onFailed(String reason) {
            if (closed) {
                return;
            }
            closed = true;
            boolean wasAuthed = authed;
            authed = false;
            for (Map.Entry<String, Callback<Response>> e : pending.entrySet()) {
                e.getValue().apply(error(e.getKey(), 503, reason));
            }
            pending.clear();
            if (!CLOSED_BY_SERVER.equals(reason)) {
                server.accept(null);
            }
            if (wasAuthed) {
                for (StateListener listener : LISTENERS) {
                    listener.onDisconnected(reason);
                }
            }
            io.shutdown();
            TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (LWP.class) {
                        if (sConnection == Connection.this) {
                            connect();
                        }
                    }
                }
            }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }
}
