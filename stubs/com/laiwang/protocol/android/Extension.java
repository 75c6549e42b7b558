// Stand-in for the long-connection library's extension point (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.android;

import java.util.List;
import java.util.Map;

/**
 * What an app adds to the connection: parameters and headers sent with requests, the URIs that
 * need no token, the URI that authenticates the connection, and the token callbacks.
 */
public abstract class Extension {

    protected abstract Map<String, String> vipParams();

    public abstract String vhost();

    public abstract Map<String, String> cacheHeaders();

    public abstract Map<String, String> authHeaders();

    public abstract List<String> noAuthUris();

    /** The connection is up and needs a token: the app answers through LWP.auth. */
    public abstract void tokenRequired();

    /** The server refused the token. */
    public abstract void tokenInvalid();

    public abstract void tokenAuthResult(TokenListener.AuthResult result);

    public abstract String authUri();

    public abstract String appSecret();

    public abstract void deviceAuthResult(DeviceListener.DeviceAuthResult result);
}
