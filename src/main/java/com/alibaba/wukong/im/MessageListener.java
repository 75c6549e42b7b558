package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told of messages added, changed or removed in this user's conversations.
 */
public interface MessageListener {

    /** How added messages came: sent here, or synced from the server. */
    enum DataType {
        NORMAL, SYNC
    }

    void onAdded(List<Message> list, DataType dataType);

    void onChanged(List<Message> list);

    void onRemoved(List<Message> list);
}
