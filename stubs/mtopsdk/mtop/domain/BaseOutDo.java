// Stand-in for the gateway client's reply base (mtopsdk): not the real library.
package mtopsdk.mtop.domain;

/** A gateway reply: the API, its version, the result codes and the data. */
public abstract class BaseOutDo {

    private String api;
    private String v;
    private String[] ret;

    public abstract Object getData();
}
