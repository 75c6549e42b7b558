// Stand-in for the long-connection library's receiving service (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service an app may give LWP.initializeProcessor; LWP starts it next to the connection. */
public abstract class ReceiveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
