/*
 * Lazily created singleton that registers plugins with the PluginMessageBus, always in async mode.
 */
package com.alibaba.wukong.auth;

public class PluginRegistry {
    private static PluginRegistry instance=null;
    public static synchronized PluginRegistry getInstance(){
        if (instance==null){
            instance=new PluginRegistry();
        }
        return instance;
    }

    public void init(){
    }

    /**
     * Passes true, so these plugins handle every id except MSG_ANALYTICS on the bus's looper
     * thread.
     */
    public void registerPlugin(MessagePluginBase aPlugin){
        PluginMessageBus.getInstance().registerPlugin(aPlugin,true);
    }
}
