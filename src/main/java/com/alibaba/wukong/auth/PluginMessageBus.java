/*
 * Singleton message bus that routes each dispatched message id to every registered plugin whose
 * getMessageIds includes that id. Plugins registered in sync mode, and all plugins when the id is
 * MSG_ANALYTICS, run on the caller's thread. The other plugins get the message wrapped in a
 * PluginMessageItem and posted to a HandlerThread, whose handler calls them later. registerPlugin
 * and dispatchMessage are synchronized on the bus and share the two plugin lists. The async thread
 * is created lazily by the first dispatch.
 */
package com.alibaba.wukong.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * Class: 消息总线，用来协调插件信息处理等一系列动作
 */
public class PluginMessageBus {

    /**
     * Carries the id, payload and target plugin of one async delivery from dispatchMessage to the
     * looper thread.
     */
    static class PluginMessageItem{
        private int msgId=0;
        private Object msgObj=null;
        private MessagePlugin plugin=null;
        private PluginMessageItem(){
        }
        public int getMsgId() {
            return msgId;
        }
        public void setMsgId(int aMsgId) {
            this.msgId = aMsgId;
        }
        public Object getMsgObj() {
            return msgObj;
        }
        public void setMsgObj(Object aMsgObj) {
            this.msgObj = aMsgObj;
        }
        public MessagePlugin getPlugin() {
            return plugin;
        }
        public void setPlugin(MessagePlugin aPluginObj) {
            this.plugin = aPluginObj;
        }
    }

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static PluginMessageBus INSTANCE = new PluginMessageBus();
    private PluginMessageBus(){
    }
    public static  PluginMessageBus getInstance(){
        return INSTANCE;
    }

    /**
     * Both stay null until the first dispatchMessage, which creates them through startAsyncThread.
     */
    private HandlerThread asyncThread = null;
    private Handler asyncHandler = null;

    /**
     * Every plugin is in allPlugins; a plugin is also in syncPlugins only if it was registered
     * with aAsyncMode false. allPlugins keeps registration order, which is the order plugins are
     * called.
     */
    private List<MessagePlugin> syncPlugins = new LinkedList<MessagePlugin>(); // 同步执行的插件
    private List<MessagePlugin> allPlugins = new LinkedList<MessagePlugin>(); // 中间含同步，异步

    /*异步消息的what值，该消息ID本身总是同步处理*/
    private static final int MSG_ANALYTICS = 0x01;

    /**
     * Starts a dedicated looper thread; its handler unpacks PluginMessageItem payloads and calls
     * the stored plugin.
     */
    private void startAsyncThread(){
        asyncThread = new HandlerThread("UT-PLUGIN-ASYNC");
        asyncThread.start();
        // 使用异步消息队列
        asyncHandler = new Handler(asyncThread.getLooper()){
            @Override
            public void handleMessage(Message msg){
                // MSG_ANALYTICS is used here only as the 'what' marker of async deliveries; the
                // plugin still receives the original message id stored in the item.
                if(msg.what == MSG_ANALYTICS){
                    if(msg.obj instanceof PluginMessageItem){
                        PluginMessageItem lPluginMsgItem = (PluginMessageItem)msg.obj;
                        MessagePlugin lPlugin = lPluginMsgItem.getPlugin();
                        int lMsgId = lPluginMsgItem.getMsgId();
                        Object lMsgObj = lPluginMsgItem.getMsgObj();
                        if(lPlugin != null){
                            // A throwable from an async plugin is dropped without logging, which
                            // keeps the looper thread alive for later messages.
                            try{
                                lPlugin.handleMessage(lMsgId,lMsgObj);
                            }catch(Throwable e){
                            }
                        }
                    }
                }
            }
        };
    }

    /*注册新的插件*/
    public synchronized void registerPlugin(MessagePlugin aPlugin,boolean aAsyncMode){
        // 校验参数增加到所有的列表
        if(aPlugin != null && !allPlugins.contains(aPlugin)){
            // Duplicates, judged by contains, and null are ignored. A plugin's sync or async mode
            // is therefore fixed by its first registration.
            allPlugins.add(aPlugin);
            // 是同步的模式，增加到同步执行列表中
            if(!aAsyncMode){
                syncPlugins.add(aPlugin);
            }
        }
    }

    /**
     * Scans the whole array and reports whether any entry equals aMsgId; a null array yields
     * false.
     */
    private boolean containsMessageId(int aMsgId,int[] aMsgA){
        boolean lIsFound = false;
        if(aMsgA != null){
            for(int lId:aMsgA){
                if(lId==aMsgId){
                    lIsFound = true;
                }
            }
        }
        return lIsFound;
    }
    /**
     * Returns true if at least one plugin either ran synchronously without throwing or had the
     * message queued; returns false when no plugin lists the id.
     */
    public synchronized boolean dispatchMessage(int aMsgId,Object aMsgObj){
        // 第一次使用的时候启动异步线程，以及异步消息列表
        if(asyncHandler==null){
            // Lazy start on the first dispatch. Because the method is synchronized, only one
            // thread can create the looper.
            startAsyncThread();
        }

        boolean lIsDispatched = false;
        // 分派消息处理
        if(allPlugins.size()>0){
            // The plugin is called inside the bus lock, so a sync plugin that calls sendMessage
            // re-enters this method on the same thread; Java locks are reentrant.
            for(MessagePlugin lPlugin:allPlugins){
                int[] lMsgIds = lPlugin.getMessageIds();
                // 插件接口支持该消息
                if(lMsgIds != null && containsMessageId(aMsgId,lMsgIds)){
                    // Id MSG_ANALYTICS (1) is always handled inline, even for async-registered
                    // plugins; any other id is inline only for plugins in syncPlugins.
                    if(aMsgId==MSG_ANALYTICS || (syncPlugins != null && syncPlugins.contains(lPlugin))){
                        // 同步执行
                        try{
                            // A throwing plugin does not set lIsDispatched, and the loop goes on
                            // to the remaining plugins.
                            lPlugin.handleMessage(aMsgId,aMsgObj);
                            lIsDispatched = true;
                        }catch(Throwable lE){
                            // 插件处理异常跳过，继续处理其他的插件
                            lE.printStackTrace();
                        }

                    }else{
                        // 异步执行
                        PluginMessageItem lMsgItem = new PluginMessageItem();
                        lMsgItem.setMsgId(aMsgId);
                        lMsgItem.setMsgObj(aMsgObj);
                        lMsgItem.setPlugin(lPlugin);

                        // 生成消息Msg
                        Message lMessage = Message.obtain();
                        // The marker the looper's handleMessage checks before unpacking the item.
                        lMessage.what = MSG_ANALYTICS;
                        lMessage.obj=lMsgItem;

                        // 发送消息
                        asyncHandler.sendMessage(lMessage);
                        // Counted as dispatched once queued, before the plugin has actually run.
                        lIsDispatched = true;
                    }
                }
            }
        }
        // Example: with no plugins registered, the loop is skipped and false is returned, but the
        // async thread has still been started.
        return lIsDispatched;
    }

}
