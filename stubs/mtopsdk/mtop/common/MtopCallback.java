// Stand-in for the gateway client's callback types (mtopsdk): not the real library.
package mtopsdk.mtop.common;

/** Markers of the asynchronous listeners (this stand-in answers synchronous requests only). */
public class MtopCallback {

    public interface MtopCacheListener {
    }

    public interface MtopFinishListener {
    }

    public interface MtopHeaderListener {
    }

    public interface MtopProgressListener {
    }
}
