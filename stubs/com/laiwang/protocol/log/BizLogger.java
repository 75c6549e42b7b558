// Stand-in for the long connection's business log (not the real library): each fault code is
// written to the Android log and kept, in order, for the log's reader.
package com.laiwang.protocol.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BizLogger {

    private static final List<Integer> ERR_CODES = new ArrayList<Integer>();

    public static synchronized void logErrCode(int errCode) {
        Log.w("BizLogger", "err code " + errCode);
        ERR_CODES.add(errCode);
    }

    /** The codes logged so far. */
    public static synchronized List<Integer> errCodes() {
        return new ArrayList<Integer>(ERR_CODES);
    }
}
