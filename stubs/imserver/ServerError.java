// IM server stand-in (not the real server): an error answer, code and reason.
package imserver;

public class ServerError extends RuntimeException {

    final int status;
    final String code;

    public ServerError(int status, String code, String reason) {
        super(reason);
        this.status = status;
        this.code = code;
    }

    public ServerError(String code, String reason) {
        this(400, code, reason);
    }
}
