/*
 * Message plugin that handles log messages: it subscribes to message id 65536 only, and for each
 * Map it receives it builds a log string with AnalyticsBase.buildLogString and hands that string
 * to AnalyticsSubmitStrategy with the argument "3".
 */
package com.alibaba.wukong.auth;

import java.util.Map;

public class LogMessagePlugin extends MessagePlugin{

    @Override
    public int[] getMessageIds() {
        // The bus compares each dispatched id against this array, so this plugin is called only
        // for 65536.
        int[] lMsgIds = {65536};
        return lMsgIds;
    }

    @Override
    public void handleMessage(int aInPluginMsgId,Object aMsgObject) {
        // 处理日志信息
        if(aInPluginMsgId==65536 && aMsgObject instanceof Map){
            try{
                // Any exception from the cast, the build or the submit is caught and printed, so a
                // bad log map never reaches the bus.
                Map<String,String> lLogMap = (Map<String,String>)aMsgObject;
                String lLogStr = AnalyticsBase.buildLogString(lLogMap);
                if(lLogStr != null && lLogStr.length()>0){
                    AnalyticsSubmitStrategy.getInstance().submit(lLogStr,"3");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
