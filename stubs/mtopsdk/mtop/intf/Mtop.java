// Stand-in for the gateway client (mtopsdk): not the real library. The gateway's address is the
// system property "mtop.gateway" (the hot-patch server stand-in on this machine sets it).
package mtopsdk.mtop.intf;

import android.content.Context;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class Mtop {

    public static final String GATEWAY_PROPERTY = "mtop.gateway";

    private final String ttid;

    private Mtop(String ttid) {
        this.ttid = ttid;
    }

    public static Mtop instance(Context context) {
        return new Mtop(null);
    }

    public static Mtop instance(Context context, String ttid) {
        return new Mtop(ttid);
    }

    public MtopBuilder build(IMTOPDataObject request, String ttid) {
        return new MtopBuilder(System.getProperty(GATEWAY_PROPERTY), request, ttid != null ? ttid : this.ttid);
    }
}
