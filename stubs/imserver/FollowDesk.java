// IM server stand-in (not the real server): who follows whom. Each change is queued to both
// users' down-sync (object type 4), seen from each side.
package imserver;

import com.alibaba.wukong.idl.im.models.FollowModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FollowDesk {

    static final int FOLLOW = 4;
    static final int NONE = 0, FOLLOWING = 1, FOLLOWER = 2, BOTH = 3;

    private final ImServer server;
    /** The users each user follows. */
    private final Map<Long, Set<Long>> following = new ConcurrentHashMap<Long, Set<Long>>();
    private final Map<String, Long> tags = new ConcurrentHashMap<String, Long>();

    FollowDesk(ImServer server) {
        this.server = server;
        server.route("/r/FollowI/follow", call -> change(call.uid, call.<Long>arg(1, long.class), call.<Long>arg(0, long.class), true));
        server.route("/r/FollowI/unfollow", call -> change(call.uid, call.<Long>arg(1, long.class), call.<Long>arg(0, long.class), false));
        server.route("/r/FollowI/fetchAll", call -> {
            int count = call.<Integer>arg(0, int.class);
            Set<Long> related = new LinkedHashSet<Long>(of(call.uid));
            for (Map.Entry<Long, Set<Long>> e : following.entrySet()) {
                if (e.getValue().contains(call.uid)) {
                    related.add(e.getKey());
                }
            }
            List<FollowModel> out = new ArrayList<FollowModel>();
            for (Long other : related) {
                if (out.size() < count) {
                    out.add(model(call.uid, other));
                }
            }
            return out;
        });
    }

    private Set<Long> of(long uid) {
        return following.computeIfAbsent(uid, k -> new LinkedHashSet<Long>());
    }

    private FollowModel change(long uid, long other, long tag, boolean follow) {
        if (uid == other || server.accounts.account(other) == null) {
            throw new ServerError("400", "no such user to follow");
        }
        if (follow) {
            of(uid).add(other);
        } else {
            of(uid).remove(other);
        }
        tags.put(uid + ">" + other, tag);
        server.sync.publish(other, FOLLOW, model(other, uid));
        FollowModel mine = model(uid, other);
        server.sync.publish(uid, FOLLOW, mine);
        return mine;
    }

    /** The relation of uid with other, seen from uid. */
    private FollowModel model(long uid, long other) {
        boolean out = of(uid).contains(other);
        boolean in = of(other).contains(uid);
        FollowModel m = new FollowModel();
        m.openId = other;
        m.status = out && in ? BOTH : out ? FOLLOWING : in ? FOLLOWER : NONE;
        m.tag = tags.getOrDefault(uid + ">" + other, 0L);
        return m;
    }
}
