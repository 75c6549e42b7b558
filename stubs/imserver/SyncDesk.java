// IM server stand-in (not the real server): each user's down-sync queue. A change published for
// a user gets the next seq and is pushed on topic "sync"; getDiff pages through the changes after
// a position, getState gives the latest position, ackDiff records what a client applied. A client
// further behind than tooLongLimit is told "too long" instead.
package imserver;

import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncDesk {

    /** One change in a user's queue. */
    static class Entry {
        long seq;
        long time;
        int objectType;
        Object data;
    }

    /** Changes per getDiff page, and how far behind a client may be before it is "too long". */
    public volatile int pageSize = 3;
    public volatile int tooLongLimit = 50;

    private final ImServer server;
    private final Map<Long, List<Entry>> queues = new ConcurrentHashMap<Long, List<Entry>>();

    SyncDesk(ImServer server) {
        this.server = server;
        server.route("/r/SyncService/getDiff", call -> diff(call.uid, call.<SyncInfoModel>arg(0, SyncInfoModel.class)));
        server.route("/r/SyncService/getState", call -> state(call.uid));
        server.route("/r/SyncService/ackDiff", call -> {
            SyncInfoModel info = call.arg(0, SyncInfoModel.class);
            call.connection.syncSeq = info.seq == null ? 0 : info.seq;
            return null;
        });
        server.afterReply((connection, request, response) -> {
            if ("/reg".equals(request.getUri()) && response.getStatus() == 200) {
                String sync = request.getHeader("sync");
                connection.syncSeq = sync == null ? 0 : Long.parseLong(sync.split("[,;]")[2]);
                nudge(connection);
            }
        });
    }

    /** A change for the user: queued with the next seq, and pushed to the user's connections. */
    public void publish(final long uid, final int objectType, final Object data) {
        server.execute(() -> {
            List<Entry> queue = queue(uid);
            Entry entry = new Entry();
            entry.seq = queue.size() + 1;
            entry.time = System.currentTimeMillis();
            entry.objectType = objectType;
            entry.data = data;
            queue.add(entry);
            for (ServerConnection c : server.connectionsOf(uid)) {
                nudge(c);
            }
        });
    }

    /** The latest seq of the user's queue. */
    public long latestSeq(long uid) {
        return queue(uid).size();
    }

    private List<Entry> queue(long uid) {
        return queues.computeIfAbsent(uid, k -> new ArrayList<Entry>());
    }

    /** Pushes the latest change, or "too long", to a connection that is behind. */
    private void nudge(final ServerConnection c) {
        List<Entry> queue = queue(c.uid);
        final long latest = queue.size();
        if (latest <= c.syncSeq) {
            return;
        }
        SyncPushModel push = new SyncPushModel();
        if (latest - c.syncSeq > tooLongLimit) {
            push.tooLong = true;
        } else {
            push.syncPackage = page(queue, latest, latest);
        }
        c.push("/push/sync", push, response -> {
            if (response.getStatus() == 200 && push.syncPackage != null) {
                c.syncSeq = Math.max(c.syncSeq, latest);
            }
        });
    }

    private SyncPushPackageModel diff(long uid, SyncInfoModel info) {
        List<Entry> queue = queue(uid);
        long from = (info.seq == null ? 0 : info.seq) + 1;
        if (from > queue.size()) {
            SyncPushPackageModel none = page(queue, 1, 0);
            none.startSeq = 0L;
            none.endSeq = 0L;
            return none;
        }
        long to = Math.min(queue.size(), from + pageSize - 1);
        SyncPushPackageModel page = page(queue, from, to);
        page.hasMore = to < queue.size();
        return page;
    }

    private SyncInfoModel state(long uid) {
        List<Entry> queue = queue(uid);
        long seq = queue.size();
        SyncInfoModel info = new SyncInfoModel();
        info.seq = seq;
        info.pts = seq * 10;
        info.highPts = seq * 100;
        info.timestamp = seq == 0 ? 0 : queue.get((int) seq - 1).time;
        return info;
    }

    /** The changes from..to (by seq) as a package; pts and highPts follow the last seq. */
    private static SyncPushPackageModel page(List<Entry> queue, long from, long to) {
        SyncPushPackageModel page = new SyncPushPackageModel();
        page.startSeq = from;
        page.endSeq = to;
        page.maxPts = to * 10;
        page.maxHighPts = to * 100;
        page.hasMore = false;
        page.data = new ArrayList<SyncDataModel>();
        for (long seq = from; seq <= to; seq++) {
            Entry entry = queue.get((int) seq - 1);
            SyncDataModel data = new SyncDataModel();
            data.objectType = entry.objectType;
            data.data = entry.data;
            page.data.add(data);
            page.timestamp = entry.time;
        }
        return page;
    }
}
