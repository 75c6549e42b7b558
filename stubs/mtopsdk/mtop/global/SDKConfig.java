// Stand-in for the gateway client's global settings (not the real library): the global app key
// is the system property "mtop.appKey", like the gateway's address ("mtop.gateway"); null when
// it is not set.
package mtopsdk.mtop.global;

public class SDKConfig {

    public static final String APP_KEY_PROPERTY = "mtop.appKey";

    private static final SDKConfig INSTANCE = new SDKConfig();

    public static SDKConfig getInstance() {
        return INSTANCE;
    }

    public String getGlobalAppKey() {
        return System.getProperty(APP_KEY_PROPERTY);
    }
}
