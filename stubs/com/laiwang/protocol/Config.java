// Stand-in for the long-connection library's settings (com.laiwang.protocol): not the real library.
package com.laiwang.protocol;

public class Config {

    /** The signed-in user as "openId@domain"; set by the SDK's extension. */
    public static String _UID;

    /** Server name sent in the handshake, and the classpath resource of the server's certificate. */
    public static String SERVER_NAME = "imserver";
    public static String SERVER_CERT = "/imserver/server-cert.pem";
}
