/*
 * Keeps one runtime's session state: session id and start timestamp, user nick and id, page enter
 * and leave timing, control names, and per-page parameter keys. Lifecycle calls such as
 * onPageEnter, onPageLeave and onEnterBackground update timers, and the take methods hand out
 * accumulated durations and zero them. Session properties are merged, extended with version and
 * reflected ttid values, and published through SessionManager, where TraceLogger reads them.
 * startSession and renewSessionId read device info, so the runtime's initComponents() must run
 * first. Three methods are synchronized; the tables are Hashtables, which lock per call.
 */
package com.alibaba.wukong.auth;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话管理模块
 */
public class TrackingSession extends BaseComponent {

	private static final String TAG = SdkRuntime.class.getName();
    private String sessionId = "";
    private boolean sessionStarted = false;
    private boolean pageLeft = false;
    private boolean inBackground = false;
    private boolean controlChanged = false;
    /**
     * Sum of on-page time counted by onPageLeave for the current page key. Zeroed only by reset().
     */
    private long totalForegroundTime = 0;
    /**
     * Same additions as totalForegroundTime, but handed out and zeroed by takeResidentTime().
     */
    private long residentTime = 0;
    /**
     * Time of the latest onPageEnter. 0 means no page was entered since construction or reset(),
     * so onPageLeave adds no time.
     */
    private long pageEnterTime = 0;
    /**
     * onEnterBackground measures from this value, so if it is left at 0 the whole current epoch
     * time is added.
     */
    private long foregroundStart = 0;
    private long lastPageDuration = 0;

    /**
     * Built up by onEnterBackground, then returned and zeroed by takeForegroundTime().
     */
    private long backgroundTime = 0;

    private String userNick = "-";
    private String lastNick = "-";
    private String userId = null;
    private String h5PageCache = "";

    private String lastControl = "-";
    private String currentControl = "-";
    private String controlName = "-";

    private String previousPage = "";
    private String currentPage = "";
    private String pageStack = "";
    private String pageHistory = "";

    private boolean sendFlag = false;
    private boolean trackingEnabled = false;
    private String h5Url = "";
    private boolean pageVisible = false;
    private boolean debugFlag = false;

    private String currentPageKey = "";
    /**
     * Bit field. markPageAsPaused sets 0x08, and only reset() clears it.
     */
    private int pageFlags = 0x00;

    /**
     * Filled by setProperty and read by getKeyPairs. As a Hashtable it cannot hold null keys or
     * values.
     */
    private Hashtable<String, String> params = new Hashtable<String, String>();
    private Hashtable<String, ArrayList<String>> pageKeys = new Hashtable<String, ArrayList<String>>();
    private Hashtable<String, String> pageNames = new Hashtable<String, String>();
    /**
     * First and latest entry times per page key, filled by onPageEnter.
     */
    private Hashtable<String, PageTimestamps> pageTimes = new Hashtable<String, PageTimestamps>();
    private Hashtable<String, PageTimestamps> pageTimesCache = new Hashtable<String, PageTimestamps>();
    private Properties properties = new Properties();

    /**
     * Cached system ttid, fetched by reflection only while empty.
     */
    private String ttid = null;
    private Hashtable<String, String> pageConfigs = new Hashtable<String, String>();
    private TaskHandle timerA = null;
    private TaskHandle timerB = null;

    private boolean flushed = false;
	private HashMap<String, HashMap<String, String>> nestedParams = new HashMap<String, HashMap<String, String>>();

    public TrackingSession(SdkRuntime appRuntime) {
        super(appRuntime);
    }

	/**
	 * Returns the live map, so changes by callers affect this session.
	 */
	public HashMap<String, HashMap<String, String>> getPageExtras() {
		return nestedParams;
	}

	/**
	 * Live table, cleared by resetProperties().
	 */
	public Hashtable<String, String> getPageConfigs() {
		return pageConfigs;
	}

    /**
     * Publishes props, or a new Properties when props is null, to SessionManager. It first adds
     * "_bv" with the version. When the reflected class exists, it also adds whichever of "_sc",
     * "_cc" and "_oc" are non-empty. An exception stops the additions, but the partly filled set
     * is still published.
     */
    private void attachSystemInfo(Properties props) {
        Properties lProperties = props;
        if (lProperties == null) {
            lProperties = new Properties();
        }
        try {
            // set bundle version
            String lBundleVersion = runtime.getSoftConfig().getVersion();
            lProperties.put("_bv", lBundleVersion);

            // set ttid info
            Class<?> lReflectClass = null;
            try {
                lReflectClass = Class.forName("com.taobao.tao.TTIDChangeTrend");
            } catch (ClassNotFoundException e) {

            }
            if (lReflectClass != null) {
                String lSysTTID = this.ttid;
                if (StringUtil.isEmpty(lSysTTID)) {
                    // The system value is fetched once and cached. The current and old values are
                    // fetched on every call.
                    lSysTTID = invokeTtidMethod(lReflectClass, "getTTIDFromSystem");
                    this.ttid = lSysTTID;
                }
                if (!StringUtil.isEmpty(lSysTTID)) {
                    lProperties.put("_sc", lSysTTID);
                }
                String lCurTTID = invokeTtidMethod(lReflectClass, "getCurrentUseTTID");
                if (!StringUtil.isEmpty(lCurTTID)) {
                    lProperties.put("_cc", lCurTTID);
                }
                String lOldTTID = invokeTtidMethod(lReflectClass, "getOldUseTTID");
                if (!StringUtil.isEmpty(lOldTTID)) {
                    lProperties.put("_oc", lOldTTID);
                }
            }
        } catch (Exception e) {

        }
        SessionManager.setProperties(lProperties);
    }

    /**
     * Null is ignored. The merged result replaces this.properties and is republished with system
     * info, so SessionManager gets the same object this session keeps.
     */
    public synchronized void mergeProperties(Properties props) {
        if (props != null) {
            this.properties = PropertyUtils.merge(props, this.properties);
            this.attachSystemInfo(this.properties);
        }
    }

    /**
     * Clears the kept properties and page configs, then publishes a fresh set holding only system
     * info, not this.properties.
     */
    public synchronized void resetProperties() {
        if (this.properties != null) {
            this.properties.clear();
        }
        if (this.pageConfigs != null) {
            this.pageConfigs.clear();
        }
        this.attachSystemInfo(null);
    }

    /**
     * The first call for a page stores the keys as given. Later calls append only keys not already
     * listed. An empty page key or no keys does nothing.
     */
    public void addPageKeys(String pageKey, String... keys) {
        if (!StringUtil.isEmpty(pageKey) && this.pageKeys != null && keys != null && keys.length > 0) {
            ArrayList<String> keyNames = this.pageKeys.get(pageKey);
            if (keyNames == null) {
                keyNames = new ArrayList<String>();
                for (String key : keys) {
                    keyNames.add(key);
                }
                this.pageKeys.put(pageKey, keyNames);
            } else {
                for (String key : keys) {
                    if (!keyNames.contains(key)) {
                        keyNames.add(key);
                    }
                }
            }
        }
    }

    /**
     * ArrayList.remove(Object) drops the first match of each key. The page entry stays in the map
     * even when its list becomes empty.
     */
    public void removePageKeys(String pageKey, String... keys) {
        if (!StringUtil.isEmpty(pageKey) && this.pageKeys != null && keys != null && keys.length > 0) {
            if (this.pageKeys.containsKey(pageKey)) {
                ArrayList<String> keyNames = this.pageKeys.get(pageKey);
                if (keyNames != null) {
                    for (String key : keys) {
                        if (keyNames.contains(key)) {
                            keyNames.remove(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns names with non-empty values in params into "name=value". Example: params {a=1} with
     * names {"a","b",""} gives {"a=1"}. Null names or no matches give null, not an empty array.
     */
    public String[] getKeyPairs(String[] keysName) {
        String[] ss = null;
        if (keysName != null) {
            List<String> values = new LinkedList<String>();
            for (String keyName : keysName) {
                if (!StringUtil.isEmpty(keyName)) {
                    String value = this.params.get(keyName);
                    if (!StringUtil.isEmpty(value)) {
                        values.add(keyName + "=" + value);
                    }
                }
            }
            if (values != null && values.size() > 0) {
                String[] strings = new String[values.size()];
                ss = values.toArray(strings);
            }
        }
        return ss;
    }

    /**
     * Returns null, not an empty array, for an unknown page or an empty list.
     */
    public String[] getPageKeyNames(String pageKey) {
        if (!StringUtil.isEmpty(pageKey) && this.pageKeys != null && this.pageKeys.containsKey(pageKey)) {
            ArrayList<String> keyNames = this.pageKeys.get(pageKey);
            if (keyNames != null && keyNames.size() > 0) {
                String[] keys = new String[keyNames.size()];
                return keyNames.toArray(keys);
            }
        }
        return null;
    }

    /**
     * Stores the value's string form, and an empty form removes the key. Example: setProperty("k",
     * 5) stores "5", then setProperty("k", "") removes it. An empty key is ignored.
     */
    public void setProperty(String key, Object value) {
        if (!StringUtil.isEmpty(key)) {
            String v = StringUtil.convertObjectToString(value);
            if (StringUtil.isEmpty(v)) {
                if (this.params.containsKey(key)) {
                    this.params.remove(key);
                }
            } else {
                if (this.params.containsKey(key)) {
                    this.params.remove(key);
                }
                this.params.put(key, v);
            }
        }
    }

    private void syncCookieUserId(String userIdValue) {
        // matches() needs the whole string to be digits, so "123" passes and "12a" does not. An
        // empty string also passes.
        Pattern lPattern = Pattern.compile("[0-9]*");
        if (userIdValue != null) {
            Matcher lMatcher = lPattern.matcher(userIdValue);
            if (lMatcher.matches()) {
                try {
                    // createInstance must run before CookieSyncManager.getInstance(), which the
                    // sync below uses.
                    android.webkit.CookieSyncManager.createInstance(runtime.getContext());
                    CookieManager lCookieManager = android.webkit.CookieManager.getInstance();
                    if (lCookieManager != null) {
                        lCookieManager.setAcceptCookie(true);
                        // The same "unb" cookie is set on four domains, and any failure is
                        // swallowed.
                        lCookieManager.setCookie(".market.example", "unb=" + userIdValue);
                        lCookieManager.setCookie(".search.example", "unb=" + userIdValue);
                        lCookieManager.setCookie(".store.example", "unb=" + userIdValue);
                        lCookieManager.setCookie(".metrics.example", "unb=" + userIdValue);
                    }
                    CookieSyncManager.getInstance().sync();
                } catch (Exception e) {

                }
            }
        }
    }

    private void clearCookieUserId() {
        try {
            android.webkit.CookieSyncManager.createInstance(runtime.getContext());
            CookieManager lCookieManager = android.webkit.CookieManager.getInstance();
            if (lCookieManager != null) {
                lCookieManager.setAcceptCookie(true);
                // Overwrites the cookie with a single space rather than removing it.
                lCookieManager.setCookie(".market.example", "unb= ");
                lCookieManager.setCookie(".search.example", "unb= ");
                lCookieManager.setCookie(".store.example", "unb= ");
                lCookieManager.setCookie(".metrics.example", "unb= ");
            }
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {

        }
    }

    /**
     * nick must be non-null, because nick.equals is called without a check. A null userid or the
     * one excluded literal leaves the id and cookies alone, and an empty userid clears the
     * cookies. Any other userid syncs the cookies when numeric, is saved as "uid" in the common
     * config, and becomes userId.
     */
    public void updateUser(String nick, String userid) {
        String oldUserNick = this.userNick;

        if (userid != null && !userid.equals("BniUaBZgOpIkLWIAoept")) {
            try {
                if (!StringUtil.isEmpty(userid)) {
                    this.syncCookieUserId(userid);
                    ConfigStore cpc = runtime.getConfigManager().getCommonConfig();
                    if (cpc != null) {
                        cpc.putString("uid", userid);
                        cpc.commit();
                    }
                    this.userId = userid;
                } else {
                    this.clearCookieUserId();
                }
            } catch (Exception e) {
            }
        }


        // Only a changed nick acts. A non-empty nick other than "-" commits event 1007 on
        // "Page_Usertrack", and the stored nick becomes the new one, or "-" if empty. Example: old
        // "-", new "" differs, sends nothing and leaves "-".
        if (!nick.equals(oldUserNick)) {
            if (!StringUtil.isEmpty(nick) && !nick.equals("-")) {
                if (!StringUtil.isEmpty(oldUserNick) && !oldUserNick.equals("-")) {

                }
                runtime.getEventTracker().commitEventWithArg("Page_Usertrack", 1007, nick);
            } else {
                if (!StringUtil.isEmpty(oldUserNick) && !oldUserNick.equals("-")) {

                }
            }
            this.userNick = StringUtil.isEmpty(nick) ? "-" : nick;
        }
    }

    /**
     * Shares the start timestamp through SessionManager, where TraceLogger reads it as
     * START_SESSION_TIMESTAMP. Example: device "d", key "k" and time 1000 give "d_k_1000".
     */
    private void refreshSessionId() {
        long lTimestamp = System.currentTimeMillis();

        SessionManager.setTimestamp(lTimestamp);

        String deviceId = runtime.getDeviceInfo().getDeviceId();
        String appKey = runtime.getSoftConfig().getAppKey();

        this.sessionId = String.format("%s_%s_%s", deviceId, appKey, lTimestamp);

    }

    public void renewSessionId() {
        refreshSessionId();
    }

    public long getForegroundTime() {
        return this.totalForegroundTime;
    }

    public boolean isPageLeft() {
        return this.pageLeft;
    }

    /**
     * Runs once per instance, since sessionStarted is never cleared, not even by reset().
     */
    public synchronized void startSession() {

        if (!this.sessionStarted) {
            refreshSessionId();
            runtime.getConfig().markStarted();
            this.sessionStarted = true;
            this.attachSystemInfo(null);

        }

    }

    public void setPageAlias(String pageKey, String page) {
        if (this.pageNames.containsKey(pageKey)) {
            this.pageNames.remove(pageKey);
        }
        this.pageNames.put(pageKey, page);
    }

    public void setCurrentPage(String pPageName) {
        if (!StringUtil.isEmpty(pPageName)) {
            this.currentPage = pPageName;
            this.inBackground = false;
        }
    }

    public void setForegroundStart(long ts) {
        this.foregroundStart = ts;
    }

    /**
     * Both arguments must be non-empty. startTime is set on the first entry of a page key and then
     * kept, while lastTime moves on every entry, including the first.
     */
    public void onPageEnter(String pageKey, String page) {
        if (!StringUtil.isEmpty(pageKey) && !StringUtil.isEmpty(page)) {
            this.pageEnterTime = System.currentTimeMillis();
            if (this.pageNames.containsKey(pageKey)) {
                this.pageNames.remove(pageKey);
            }

            this.pageNames.put(pageKey, page);

            this.previousPage = page;
            this.currentPageKey = pageKey;

            PageTimestamps pts;
            if (!this.pageTimes.containsKey(pageKey)) {
                pts = new PageTimestamps();
                this.pageTimes.put(pageKey, pts);
            } else {
                pts = this.pageTimes.get(pageKey);
            }
            if (pts != null) {
                if (pts.startTime == 0) {
                    pts.startTime = System.currentTimeMillis();
                    pts.lastTime = pts.startTime;
                } else {
                    pts.lastTime = System.currentTimeMillis();
                }
            }
            this.pageLeft = false;
        }
    }

    public boolean onEnterBackground(String pPageName) {
        boolean b = true;
        if (!StringUtil.isEmpty(pPageName)) {
            long perForegroundResident = System.currentTimeMillis() - this.foregroundStart;
            this.backgroundTime += perForegroundResident;
            this.inBackground = true;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Measures from the first entry, not the latest. Example: startTime 1000 and now 4500 give
     * 3500. A negative result, as after a clock change, becomes 0, and an unknown key gives 0.
     */
    public long getPageDuration(String pageKey) {
        long duration = 0;
        if (!StringUtil.isEmpty(pageKey) && this.pageTimes.containsKey(pageKey)) {
            Long value = this.pageTimes.get(pageKey).startTime;
            if (value != null) {
                value = System.currentTimeMillis() - value;
                duration = value < 0 ? 0 : value;
            }
        }
        return duration;
    }

    /**
     * Returns false for an empty or never-entered key. Time is added only when the key is the
     * current page and a page was entered; other known keys only set pageLeft.
     */
    public boolean onPageLeave(String pageKey) {
        boolean b = true;
        if (StringUtil.isEmpty(pageKey) || !this.pageNames.containsKey(pageKey)) {
            b = false;
        } else {
            if (pageKey.equals(this.currentPageKey)) {
                if (this.pageEnterTime > 0) {
                    long perForegroundResident = System.currentTimeMillis() - this.pageEnterTime;
                    this.residentTime += perForegroundResident;
                    this.lastPageDuration = perForegroundResident;
                    this.totalForegroundTime += perForegroundResident;
                }
            }
            this.pageLeft = true;
        }
        return b;
    }

    /**
     * Returns false for an empty or unknown key. The flag is set only for the current page key.
     */
    public boolean markPageAsPaused(String pageKey) {
        boolean b = true;
        if (StringUtil.isEmpty(pageKey) || !this.pageNames.containsKey(pageKey)) {
            b = false;
        } else {
            if (pageKey.equals(this.currentPageKey)) {
                this.pageFlags = this.pageFlags | 0x08;
            }
        }
        return b;
    }

    /**
     * Returns and zeroes the background total built up by onEnterBackground.
     */
    public long takeForegroundTime() {
        long lTime = this.backgroundTime;
        this.backgroundTime = 0;
        return lTime;
    }

    /**
     * Falls back to "-" for unknown keys and empty names.
     */
    public String getPageName(String pageKey) {
        if (!StringUtil.isEmpty(pageKey) && this.pageNames.containsKey(pageKey)) {
            String s = this.pageNames.get(pageKey);
            if (!StringUtil.isEmpty(s)) {
                return s;
            }
        }
        return "-";
    }

    public long getLastPageDuration() {
        return this.lastPageDuration;
    }

    public int getPageFlags() {
        return this.pageFlags;
    }

    public String getCurrentPage() {
        return this.currentPage;
    }

    public String getControlName() {
        return this.controlName;
    }

    public void onPageChanged(String pPageName) {
        AuthStore.getInstance().setPageName(pPageName);
        this.previousPage = pPageName;
    }

    public String getPreviousPage() {
        return this.previousPage;
    }

    public void setControlName(String currentControlName) {
        if (!StringUtil.isEmpty(currentControlName)) {
            this.controlName = currentControlName;
        }
    }

    /**
     * Returns currentControl, the latest name given to setCurrentControl, not lastControl.
     */
    public String getLastControl() {
        return this.currentControl;
    }

    /**
     * Empty names are ignored. The first name only sets currentControl, and later names first
     * shift it into lastControl. Example: "a" then "b" leaves lastControl "a" and currentControl
     * "b".
     */
    public void setCurrentControl(String currentControlName) {
        if (!StringUtil.isEmpty(currentControlName)) {
            if (this.controlChanged) {
                this.lastControl = this.currentControl;
            } else {
                this.controlChanged = true;
            }
            this.currentControl = currentControlName;
        }
    }

    public String getCurrentPageKey() {
        return this.currentPageKey;
    }

    public long takeResidentTime() {
        long resident = this.residentTime;
        this.residentTime = 0;
        return resident;
    }

    /**
     * Null for a missing class, an empty name, or a result that is not a String.
     */
    private String invokeTtidMethod(Class<?> pClass, String pMethodName) {
        String lTTIDString = null;
        if (pClass != null && !StringUtil.isEmpty(pMethodName)) {
            Object lTTIDObj = ReflectUtils.invokeStaticMethod(pClass, pMethodName);
            if (lTTIDObj != null && lTTIDObj instanceof String) {
                lTTIDString = (String) lTTIDObj;
            }
        }
        return lTTIDString;
    }

    /**
     * Zeroes page and control state for a new session. Tables are cleared before being replaced,
     * so holders of the old ones see them empty, while pageNames is replaced without clearing.
     * backgroundTime, user fields, properties, pageConfigs and the session id are kept.
     */
    public void reset() {
        this.pageLeft = false;
        this.controlChanged = false;
        this.totalForegroundTime = 0;
        this.residentTime = 0;
        this.lastPageDuration = 0;
        this.pageEnterTime = 0;
        this.lastControl = "-";
        this.currentControl = "-";
        this.previousPage = "-";
        this.currentPageKey = "";
        this.pageFlags = 0x00;
        if (this.params != null) {
            this.params.clear();
        }
        this.params = new Hashtable<String, String>();
        if (this.pageKeys != null) {
            this.pageKeys.clear();
        }
        this.pageKeys = new Hashtable<String, ArrayList<String>>();
        this.pageNames = new Hashtable<String, String>();
        if (this.pageTimes != null) {
            this.pageTimes.clear();
        }
        this.pageTimes = new Hashtable<String, PageTimestamps>();
    }

    public String getH5Url() {
        return this.h5Url;
    }

    public void setH5Url(String mH5Url) {
        this.h5Url = mH5Url;
    }

    public String getH5PageCache() {
        return this.h5PageCache;
    }

    public void setH5PageCache(String mH5PageCache) {
        this.h5PageCache = mH5PageCache;
    }

    /**
     * startTime 0 means the page has not been entered. On first entry both fields get the same
     * current time.
     */
    class PageTimestamps {
        private PageTimestamps() {
            startTime = 0;
            lastTime = 0;
        }

        long startTime;
        long lastTime;
    }
}
