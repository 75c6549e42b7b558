// Stand-in for the remote switch client (not the real library): groups of key/value settings
// kept in memory on this machine. publish() plays the switch server: it sets a value and, once the
// client is set up, broadcasts the group's update action as the client does on a server push.
package com.taobao.wswitch.business;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigContainer {

    private static final ConfigContainer INSTANCE = new ConfigContainer();

    private final Map<String, Map<String, Object>> groups = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, String> actions = new ConcurrentHashMap<String, String>();
    private volatile Context context;

    public static ConfigContainer getInstance() {
        return INSTANCE;
    }

    public Object getConfig(String group, String key, Object defaultValue) {
        Map<String, Object> values = groups.get(group);
        Object value = values == null ? null : values.get(key);
        return value == null ? defaultValue : value;
    }

    /** Sets the client up in context for the named groups; the first three settings are not used here. */
    public void init(Object first, Object second, Object third, Context context, boolean subscribe, String[] groupNames) {
        this.context = context.getApplicationContext();
    }

    /** Gives each group an update action, broadcast when the group changes. */
    public void addIntentActionNameMapping(String[] groupNames) {
        for (String group : groupNames) {
            actions.put(group, "com.taobao.wswitch.update." + group);
        }
    }

    public String getIntentActionName(String group) {
        return actions.get(group);
    }

    /** The switch server's side: sets a value and tells the client's listeners. */
    public void publish(String group, String key, Object value) {
        Map<String, Object> values = groups.get(group);
        if (values == null) {
            values = new ConcurrentHashMap<String, Object>();
            groups.put(group, values);
        }
        values.put(key, value);
        String action = actions.get(group);
        if (context != null && action != null) {
            context.sendBroadcast(new Intent(action));
        }
    }
}
