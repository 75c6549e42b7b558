// Stand-in for the tracking library's connectivity receiver (com.taobao.statistic): not the real library.
package com.taobao.statistic.librarys.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.wukong.auth.NetworkAccessListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners the network access ("Wi-Fi", or the mobile network's name, with its
 * subtype) when it is registered and on each connectivity change.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private final List<NetworkAccessListener> listeners = new CopyOnWriteArrayList<NetworkAccessListener>();

    public void addListener(NetworkAccessListener listener) {
        listeners.add(listener);
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        onReceive(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        String access = null;
        String subType = null;
        if (active != null && active.isConnected()) {
            access = active.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : active.getTypeName();
            subType = active.getSubtypeName();
        }
        for (NetworkAccessListener listener : listeners) {
            listener.onAccessChanged(context, access, subType);
        }
    }
}
