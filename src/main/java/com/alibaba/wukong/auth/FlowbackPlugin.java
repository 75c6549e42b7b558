/*
 * Single shared plugin that links the plugin message channel with EventRepository. Inbound map
 * payloads with the subscribed id go to onFlowback. Outbound aggregate data from EventUploader
 * leaves through sendMessage.
 */
package com.alibaba.wukong.auth;

import java.util.Map;

/**
 * Subscribes to message id 5 only and forwards its map payloads to EventRepository. Outgoing data
 * goes out as 65536.
 */
public class FlowbackPlugin extends MessagePluginBase {
    private static FlowbackPlugin instance = null;

    private FlowbackPlugin() {
    }

    public static FlowbackPlugin getInstance() {
        if (instance == null) {
            instance = new FlowbackPlugin();
        }
        return instance;
    }

    @Override
    public void handleMessage(int aInPluginMsgId, Object aMsgObject) {
        try {
            // Payloads with other ids or non-map objects are ignored; the unchecked cast does not
            // check the entry types.
            if (aInPluginMsgId == 5 && aMsgObject != null && aMsgObject instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, String> args = (Map<String, String>) aMsgObject;
                AppMonitorLog.debug("UTPlugin flowback.data:" + args);
                EventRepository.getInstance().onFlowback(args);
            }
        } catch (Throwable e) {
            // Exceptions from onFlowback are reported here instead of propagating to the caller of
            // handleMessage.
            ErrorReporter.report(e);
        }
    }

    @Override
    public int[] getMessageIds() {
        return new int[] { 5 };
    }

    public void sendFlowbackData(Map<String, String> data) {
        AppMonitorLog.debug("plugin:" + this.toString() + " msg:" + data);
        sendMessage(65536, data);
    }
}
