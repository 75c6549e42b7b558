/*
 * Base class for bus plugins: subclasses declare the ids they handle and receive matching
 * messages, and sendMessage routes new messages back through the shared PluginMessageBus.
 */
package com.alibaba.wukong.auth;

/**
 * 支持插件机制的扩展接口
 */
public abstract class MessagePlugin {

    /*当前实现类可以使用的消息ID集合*/
    public abstract int[] getMessageIds();

    /*消息处理方法，当消息被注册当前Plugin后，由PluginMessageBus内部调用*/
    public abstract void handleMessage(int aInPluginMsgId,Object aMsgObject);

    /*继承类可以调用发送消息*/
    public final void sendMessage(int aOutPluginMsgId,Object aMsgObject){
        // Goes through the same bus, so the sender itself is also called if it lists this id.
        PluginMessageBus.getInstance().dispatchMessage(aOutPluginMsgId,aMsgObject);
    }
}
