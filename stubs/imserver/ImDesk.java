// IM server stand-in (not the real server): conversations and their members, messages with
// their read marks, tags, extensions and recall. Every change is queued to the members' down-sync
// (object type 1 conversation, 2 message, 3 message change).
package imserver;

import com.alibaba.wukong.auth.TypeToken;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageReceiverModel;
import com.alibaba.wukong.idl.im.models.MessageStatusModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImDesk {

    static final int CONVERSATION = 1, MESSAGE = 2, MESSAGE_CHANGE = 3;
    static final long RECALL_LIMIT_MS = 30 * 60 * 1000;

    /** One message and what each member did with it. */
    static class Stored {
        MessageModel model;
        final Set<Long> readBy = new LinkedHashSet<Long>();
        final Map<Long, Map<String, String>> privateExtensions = new HashMap<Long, Map<String, String>>();
    }

    private static final Type LONG_LIST = new TypeToken<List<Long>>() { }.getType();
    private static final Type STRING_MAP = new TypeToken<Map<String, String>>() { }.getType();

    private final ImServer server;
    private final AtomicLong nextCid = new AtomicLong();
    private final AtomicLong nextMid = new AtomicLong();
    private final Map<String, ConversationModel> conversations = new ConcurrentHashMap<String, ConversationModel>();
    private final Map<Long, Stored> messages = new ConcurrentHashMap<Long, Stored>();

    ImDesk(ImServer server) {
        this.server = server;
        server.route("/r/ConversationI/create", call -> {
            List<Long> members = new ArrayList<Long>();
            members.add(call.uid);
            for (Long id : call.<List<Long>>arg(3, LONG_LIST)) {
                if (id == null || server.accounts.account(id) == null) {
                    throw new ServerError("400", "no such member " + id);
                }
                if (!members.contains(id)) {
                    members.add(id);
                }
            }
            ConversationModel c = new ConversationModel();
            c.cid = "conv-" + nextCid.incrementAndGet();
            c.title = call.arg(0, String.class);
            c.icon = call.arg(1, String.class);
            c.type = call.arg(2, Integer.class);
            c.members = members;
            c.createdAt = System.currentTimeMillis();
            c.status = 0;
            conversations.put(c.cid, c);
            publish(c, CONVERSATION, c);
            MessageModel first = call.arg(4, MessageModel.class);
            if (first != null) {
                first.cid = c.cid;
                c.lastMessage = store(call.uid, first);
            }
            return c;
        });
        server.route("/r/MessageI/send", call -> store(call.uid, call.<MessageModel>arg(0, MessageModel.class)));
        server.route("/r/MessageI/forward", call -> {
            Stored source = message(call.<Long>arg(0, Long.class), call.uid);
            MessageModel copy = new MessageModel();
            copy.cid = call.arg(1, String.class);
            copy.contentType = source.model.contentType;
            copy.text = source.model.text;
            copy.url = source.model.url;
            return store(call.uid, copy);
        });
        server.route("/r/MessageI/remove", call -> {
            for (Long mid : call.<List<Long>>arg(0, LONG_LIST)) {
                MessageStatusModel change = change(message(mid, call.uid));
                change.removed = true;
                server.sync.publish(call.uid, MESSAGE_CHANGE, change);
            }
            return null;
        });
        server.route("/r/MessageI/updateMemberTag", call -> {
            Stored s = message(call.<Long>arg(0, Long.class), call.uid);
            long tag = call.<Long>arg(1, long.class);
            for (Long uid : call.<List<Long>>arg(2, LONG_LIST)) {
                MessageStatusModel change = change(s);
                change.privateTag = tag;
                server.sync.publish(uid, MESSAGE_CHANGE, change);
            }
            return null;
        });
        server.route("/r/MessageI/updateExtension", call -> {
            Stored s = message(call.<Long>arg(0, Long.class), call.uid);
            s.model.extension = call.arg(1, STRING_MAP);
            MessageStatusModel change = change(s);
            change.extension = s.model.extension == null ? new HashMap<String, String>() : s.model.extension;
            publish(conversation(s.model.cid, call.uid), MESSAGE_CHANGE, change);
            return null;
        });
        server.route("/r/MessageI/updatePrivateExtension", call -> {
            Stored s = message(call.<Long>arg(0, Long.class), call.uid);
            Map<String, String> ext = s.privateExtensions.computeIfAbsent(call.uid, k -> new HashMap<String, String>());
            ext.put(call.arg(1, String.class), call.arg(2, String.class));
            MessageStatusModel change = change(s);
            change.privateExtension = ext;
            server.sync.publish(call.uid, MESSAGE_CHANGE, change);
            return null;
        });
        server.route("/r/MessageI/getUnreadMembers", call -> receivers(message(call.<Long>arg(0, Long.class), call.uid), true));
        server.route("/r/MessageI/listMemberReadStatus", call -> receivers(message(call.<Long>arg(1, Long.class), call.uid), false));
        server.route("/r/MessageI/recall", call -> {
            Stored s = message(call.<Long>arg(0, Long.class), call.uid);
            if (s.model.senderId != call.uid) {
                throw new ServerError("403", "only the sender can recall");
            }
            if (System.currentTimeMillis() - s.model.createdAt > RECALL_LIMIT_MS) {
                throw new ServerError("403", "too late to recall");
            }
            s.model.recallStatus = 1;
            MessageStatusModel change = change(s);
            change.recallStatus = 1;
            publish(conversation(s.model.cid, call.uid), MESSAGE_CHANGE, change);
            return null;
        });
        server.route("/r/MessageI/read", call -> {
            ConversationModel c = conversation(call.<String>arg(0, String.class), call.uid);
            for (Long mid : call.<List<Long>>arg(1, LONG_LIST)) {
                Stored s = message(mid, call.uid);
                if (s.model.senderId == call.uid || !s.readBy.add(call.uid)) {
                    continue;
                }
                s.model.unreadCount = s.model.unreadCount - 1;
                for (Long member : c.members) {
                    MessageStatusModel change = change(s);
                    change.unreadCount = s.model.unreadCount;
                    if (member == call.uid) {
                        change.read = true;
                    }
                    server.sync.publish(member, MESSAGE_CHANGE, change);
                }
            }
            return null;
        });
    }

    private MessageModel store(long sender, MessageModel m) {
        ConversationModel c = conversation(m.cid, sender);
        m.mid = nextMid.incrementAndGet();
        m.senderId = sender;
        m.createdAt = System.currentTimeMillis();
        m.unreadCount = c.members.size() - 1;
        m.totalCount = c.members.size();
        m.recallStatus = 0;
        Stored s = new Stored();
        s.model = m;
        messages.put(m.mid, s);
        publish(c, MESSAGE, m);
        return m;
    }

    private List<MessageReceiverModel> receivers(Stored s, boolean unreadOnly) {
        List<MessageReceiverModel> out = new ArrayList<MessageReceiverModel>();
        for (Long member : conversations.get(s.model.cid).members) {
            boolean read = s.readBy.contains(member);
            if (member != s.model.senderId.longValue() && !(unreadOnly && read)) {
                MessageReceiverModel r = new MessageReceiverModel();
                r.openId = member;
                r.readStatus = read ? 1 : 0;
                out.add(r);
            }
        }
        return out;
    }

    private static MessageStatusModel change(Stored s) {
        MessageStatusModel change = new MessageStatusModel();
        change.mid = s.model.mid;
        change.cid = s.model.cid;
        return change;
    }

    private void publish(ConversationModel c, int type, Object data) {
        for (Long member : c.members) {
            server.sync.publish(member, type, data);
        }
    }

    private ConversationModel conversation(String cid, long uid) {
        ConversationModel c = cid == null ? null : conversations.get(cid);
        if (c == null || c.status == 1 || !c.members.contains(uid)) {
            throw new ServerError("404", "no such conversation");
        }
        return c;
    }

    private Stored message(Long mid, long uid) {
        Stored s = mid == null ? null : messages.get(mid);
        if (s == null) {
            throw new ServerError("404", "no such message");
        }
        conversation(s.model.cid, uid);
        return s;
    }

    /** The conversation is dissolved: its members lose it. */
    public void removeConversation(final String cid) {
        server.execute(() -> {
            ConversationModel c = conversations.get(cid);
            c.status = 1;
            publish(c, CONVERSATION, c);
        });
    }

    /** A member sends a text message from another device. */
    public void sendText(final long sender, final String cid, final String text) {
        server.execute(() -> {
            MessageModel m = new MessageModel();
            m.cid = cid;
            m.contentType = 1;
            m.text = text;
            store(sender, m);
        });
    }
}
