// Stand-in for the long-connection library's settings (com.laiwang.protocol): not the real library.
package com.laiwang.protocol;

public class Config {

    /** The signed-in user as "openId@domain"; set by the SDK's extension. */
    public static String _UID;
}
