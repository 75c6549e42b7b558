// Stand-in for the long-connection library's request receiver (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.android;

import com.laiwang.protocol.lang.Callback;

/** Answers requests the server sends on a subscribed URI. */
public interface Receive<Q, P> {

    void apply(Q request, Callback<P> responseCallback);
}
