// Stand-in for the long-connection library's token listener (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.android;

public interface TokenListener {

    /** Outcome of authenticating the connection with a token. */
    enum AuthResult {
        SUCCESS, INVALID, FAILED
    }
}
