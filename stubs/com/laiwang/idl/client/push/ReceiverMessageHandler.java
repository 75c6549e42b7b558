// Stand-in for the IDL library's push handler (com.laiwang.idl): not the real library.
package com.laiwang.idl.client.push;

import com.laiwang.pack.common.CastFactory;
import com.laiwang.protocol.core.Constants;
import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;
import com.laiwang.protocol.lang.Callback;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the pushes of one topic, decoded to T. It registers itself for its topic when
 * constructed; a later handler for the same topic replaces the earlier one.
 */
public abstract class ReceiverMessageHandler<T> {

    private static final Map<String, ReceiverMessageHandler<?>> HANDLERS =
            new ConcurrentHashMap<String, ReceiverMessageHandler<?>>();

    private final Class<T> type;

    public ReceiverMessageHandler(String topic, Class<T> type) {
        this.type = type;
        HANDLERS.put(topic, this);
    }

    public abstract void onReceived(T message, AckCallback ack);

    /** Hands a push on topic to its handler; false when no handler has the topic. */
    @SuppressWarnings("unchecked")
    public static boolean dispatch(String topic, Request request, Callback<Response> reply) {
        ReceiverMessageHandler<Object> handler = (ReceiverMessageHandler<Object>) HANDLERS.get(topic);
        if (handler == null) {
            return false;
        }
        Object message = CastFactory.getCast("p").cast(request.getBody(), handler.type);
        handler.onReceived(message, new AckCallback(request, reply));
        return true;
    }

    /** Answers one push: success or failure goes back to the server, once. */
    public static class AckCallback {
        private final Request request;
        private final Callback<Response> reply;
        private boolean answered;

        AckCallback(Request request, Callback<Response> reply) {
            this.request = request;
            this.reply = reply;
        }

        public String getMid() {
            return request.getMid();
        }

        public synchronized void success() {
            if (!answered) {
                answered = true;
                reply.apply(Response.response(request, Constants.Status.OK).build());
            }
        }

        public synchronized void failure(String reason) {
            if (!answered) {
                answered = true;
                reply.apply(Response.response(request, Constants.Status.SERVER_ERROR)
                        .body(Arrays.asList("500", reason)).build());
            }
        }
    }
}
