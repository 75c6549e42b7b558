// Stand-in for the gateway client's response (mtopsdk): not the real library.
package mtopsdk.mtop.domain;

/**
 * A gateway answer: its body and first result code ("SUCCESS::..." on success, "FAIL_SYS_..."
 * for gateway errors), or a network failure.
 */
public class MtopResponse {

    private final byte[] bytedata;
    private final String retCode;
    private final boolean networkError;

    public MtopResponse(byte[] bytedata, String retCode, boolean networkError) {
        this.bytedata = bytedata;
        this.retCode = retCode == null ? "" : retCode;
        this.networkError = networkError;
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public boolean isApiSuccess() {
        return retCode.startsWith("SUCCESS");
    }

    public boolean isSessionInvalid() {
        return retCode.startsWith("FAIL_SYS_SESSION_EXPIRED");
    }

    public boolean isSystemError() {
        return retCode.startsWith("FAIL_SYS_") && !isSessionInvalid();
    }

    public boolean isNetworkError() {
        return networkError;
    }

    public boolean isExpiredRequest() {
        return retCode.startsWith("FAIL_SYS_REQUEST_EXPIRED");
    }

    public boolean is41XResult() {
        return retCode.startsWith("FAIL_SYS_41");
    }

    public boolean isApiLockedResult() {
        return retCode.startsWith("FAIL_SYS_API_LOCKED");
    }

    public boolean isMtopSdkError() {
        return retCode.startsWith("ANDROID_SYS_");
    }
}
