package com.alibaba.wukong.im;

import com.alibaba.wukong.im.message.MessageImpl;

/**
 * Lets an extension make its own MessageImpl subclass for new messages.
 */
public interface MessageProxy {

    MessageImpl newInstance();
}
