// Stand-in for the long connection's business log (not the real library): each fault code is
// written to the Android log.
package com.laiwang.protocol.log;

import android.util.Log;

public class BizLogger {

    public static void logErrCode(int errCode) {
        Log.w("BizLogger", "err code " + errCode);
    }
}
