// Stand-in for the long-connection library's constants (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.core;

public class Constants {

    /** Status of a reply, with its numeric code on the wire. */
    public enum Status {
        OK(200), SERVER_ERROR(500);

        public final int code;

        Status(int code) {
            this.code = code;
        }
    }
}
