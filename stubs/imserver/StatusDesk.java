// IM server stand-in (not the real server): each user's app state (0 active, 1 silent) as its
// clients report it.
package imserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatusDesk {

    private final Map<Long, List<Integer>> states = new ConcurrentHashMap<Long, List<Integer>>();

    StatusDesk(ImServer server) {
        server.route("/r/AppStatusService/switchTo", call -> {
            states.computeIfAbsent(call.uid, k -> new CopyOnWriteArrayList<Integer>()).add(call.<Integer>arg(0, Integer.class));
            return null;
        });
    }

    /** The states the user's clients reported, oldest first. */
    public List<Integer> reported(long uid) {
        return states.getOrDefault(uid, Collections.<Integer>emptyList());
    }
}
