// Stand-in for the long-connection library's upload errors (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.upload;

public class ErrorMsg {

    /** Why an upload failed. */
    public static class EStatus {
        private final int code;
        private final String reason;

        public EStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int code() {
            return code;
        }

        public String reason() {
            return reason;
        }
    }
}
