// IM server stand-in (not the real server): keeps the trace logs clients upload, per user id.
package imserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceDesk {

    private final Map<String, List<String>> traces = new ConcurrentHashMap<String, List<String>>();

    TraceDesk(ImServer server) {
        server.route("/r/TraceService/upload", call -> {
            traces.computeIfAbsent(String.valueOf(call.<String>arg(0, String.class)), k -> new CopyOnWriteArrayList<String>())
                    .add(call.<String>arg(2, String.class));
            return null;
        });
    }

    /** What was uploaded for the user id, oldest first. */
    public List<String> uploaded(String uid) {
        return traces.getOrDefault(uid, Collections.<String>emptyList());
    }
}
