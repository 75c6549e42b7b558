// Stand-in for the long-connection library's device listener (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.android;

public interface DeviceListener {

    /** Outcome of the device check made with the app secret. */
    enum DeviceAuthResult {
        SUCCESS, FAILED
    }
}
