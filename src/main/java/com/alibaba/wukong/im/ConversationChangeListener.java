package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told of changes to this user's conversations; override what is of interest.
 */
public class ConversationChangeListener {

    public void onLatestMessageChanged(List<Conversation> list) {
    }
}
