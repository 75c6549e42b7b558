package com.alibaba.wukong.base;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

/**
 * Answers a push. A null ack (a push-less sync round) is skipped.
 */
public class AckUtils {

    public static void ackSuccess(ReceiverMessageHandler.AckCallback ack) {
        if (ack != null) {
            ack.success();
        }
    }

    public static void ackFailed(ReceiverMessageHandler.AckCallback ack, String reason) {
        if (ack != null) {
            ack.failure(reason);
        }
    }
}
