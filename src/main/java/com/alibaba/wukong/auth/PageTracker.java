/*
 * Records analytics events for page visits, control clicks, H5 pages, downloads, pushes and timed
 * custom events, and passes each one to the runtime's trace logger. Two page paths share the
 * pageEntries map under pageLock. enterPage and leavePage key their entries by "EasyTrace_" plus
 * the page name; enterPageWithName and leavePageByKey key theirs by the raw page key. An enter
 * stores a PageEntry, and the matching leave turns it into a duration event and removes it. Leaves
 * arm a session timer that later enters cancel; if the timer fires while the app is not in front,
 * the next enterPageWithName renews the session id. Every event path meets in
 * commitPageEventWithArgs and commitEventInternal, which normalise page and argument values before
 * recording.
 */
package com.alibaba.wukong.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods read and change tracking state through the inherited runtime; the fields below hold
 * only this tracker's own page, timer and sequence state.
 */
public class PageTracker extends BaseComponent {
	/**
	 * Stays null until setAppCredentials succeeds. It is compared with the soft config app key to
	 * decide whether an "_ak=" pair goes onto 1009 and 1010 events.
	 */
	private String accessKey = null;
	private String pendingPage = null;
	/**
	 * At most one timer is live: cancelSessionTimer cancels it and sets the field to null, and
	 * startSessionTimer cancels any old timer before creating a new one.
	 */
	private Timer sessionTimer = null;
	private TimerTask sessionTimerTask = null;
	/**
	 * Set on the timer thread by SessionTimeoutTask and consumed by the next enterPageWithName,
	 * which clears it and renews the session id.
	 */
	private boolean pendingSessionRestart = false;
	/**
	 * True only until the first enterPageWithName. That call merges _hp=1 like a restart does, but
	 * skips renewSessionId because the session is new anyway.
	 */
	private boolean firstPage = true;

	/**
	 * Advances only when recordEvent returns true, so it counts accepted events; the current value
	 * is passed with each event.
	 */
	private long eventSequence = 0L;

	/**
	 * Guards pageEntries only. eventTimers and the timer fields are not protected by this lock.
	 */
	private Object pageLock = new Object();
    /**
     * Maps an event id to the unmatched half of a start/end pair, so startEvent and endEvent can
     * arrive in either order. The whole map is cleared once it holds more than 2000 entries.
     */
    private HashMap<String,EventTimer > eventTimers = new HashMap();
	/**
	 * Holds both key schemes at once: "EasyTrace_" + name for enterPage, leavePage and
	 * setPageAlias, and the bare page key for enterPageWithName and leavePageByKey. A leave
	 * removes the entry once it commits.
	 */
	private Map<String, PageEntry> pageEntries = new HashMap();

	public PageTracker(SdkRuntime aRuntime) {
		super(aRuntime);
	}

    /**
     * Only the nick is validated. An invalid nick logs an ArgsError and leaves the session user as
     * it was; userid is never checked on its own.
     */
    public void updateUserAccount(Date opTime,String userNick,String userid) {
        if(!InputValidator.isValidValue(userNick)){
            Logger.error(1,"ArgsError","Usernick can not be '\\n' or \"||\"");
        }else{
            runtime.getSession().updateUser(userNick,userid);
        }
    }

    /**
     * With an existing entry, the alias takes effect at once and the session is told the page
     * changed. Otherwise a placeholder holding only the alias is stored; the next enterPage for
     * the same key reuses it, keeping the alias, and enterPageWithName reads it by the same key.
     */
    public void setPageAlias(String pPageKey,String pNewPageName){
        synchronized (pageLock){
            String lCacheKey = "EasyTrace_" + pPageKey;
            PageEntry lPageEntry;
            if(pageEntries.containsKey(lCacheKey)){
                lPageEntry = pageEntries.get(lCacheKey);
                if(lPageEntry!=null) {
                    lPageEntry.setPageAlias(pNewPageName);
                    // Unlike the other methods, this one guards against a null runtime or session
                    // before notifying.
                    if(runtime!=null && runtime.getSession()!=null){
                        runtime.getSession().onPageChanged(pNewPageName);
                    }
                }
            }else{
                    lPageEntry = new PageEntry();
                lPageEntry.setPageAlias(pNewPageName);
                pageEntries.put(lCacheKey,lPageEntry);
            }
        }
    }

    /**
     * Ignores empty or "-" names. Otherwise it cancels the session timeout, captures the previous
     * page and last control, and stores a PageEntry under "EasyTrace_" + name that leavePage later
     * turns into a 2001 event. Only activity enters move the session's current page.
     */
    public void enterPage(Date opTime, String pPageName,boolean isActivity,String... kvs){
        if(StringUtil.isEmpty(pPageName)||pPageName.equals("-")){
            return;
        }

        // This is done first, so a timeout armed by the previous leave cannot reset the session
        // while this page is entering.
        cancelSessionTimer();

        boolean isH5=H5PageHelper.isH5Page(pPageName);

        if(!isH5) {
            // This is read before setCurrentPage below, so it describes the page being left, not
            // the one being entered.
            boolean isLastH5 = isLastPageH5();

            if (isLastH5) {
                String spm = UrlHelper.getQueryParam(runtime.getSession().getH5Url(), "spm", null);
                if(spm==null){
                    // When the stored H5 URL has no spm parameter, this literal pair is attached
                    // instead.
                    spm="spm=0.0.0.0";
                }
                String[] spmStr = {spm};
                // mergeKvsArrays lets entries of its first argument win on duplicate keys, so a
                // caller-supplied spm is kept in place of the one from the H5 URL.
                kvs = mergeKvsArrays(kvs, spmStr);
            }
        }

        if(StringUtil.isEmpty(pPageName)){
            return;
        }

        // This is read before the activity branch below overwrites the current page, so it still
        // names the page being left.
        String lCurrentEasyTracePageName =  runtime.getSession().getCurrentPage();
        if(isH5){
            // The page being left is cached here; enterH5Page reads this cache as the previous
            // page when the H5 page sits in an H5 container activity.
            runtime.getSession().setH5PageCache(lCurrentEasyTracePageName);
        }
        String controlEasyTraceName =  runtime.getSession().getLastControl();
        if(StringUtil.isEmpty(controlEasyTraceName)){
            controlEasyTraceName="-";
        }

        // A non-activity enter does not change the current page or foreground start, so the next
        // enter still sees the earlier activity page as its predecessor.
        if(isActivity) {
            runtime.getSession().setForegroundStart(System.currentTimeMillis());
            runtime.getSession().setCurrentPage(pPageName);
        }

        if(StringUtil.isEmpty(lCurrentEasyTracePageName)){
            lCurrentEasyTracePageName="-";
        }

        // This runs once per foreground period. The flag is cleared here and set again by the
        // background handling in the leave methods, so the next foreground period commits a fresh
        // 1009 with _hp=1.
        if (runtime.getConfig().isFirstPage() && !runtime.getConfig().isSwitchBackground()) {
            Properties lProperties = new Properties();
            lProperties.setProperty("_hp", "1");
            runtime.getSession().mergeProperties(lProperties);

            String[] lKvs = null;
            // The "_ak" pair is attached only when the credential key differs from the app key in
            // the soft config.
            if (!runtime.getSoftConfig().getAppKey().equals(accessKey)) {
                lKvs = new String[] { "_ak=" + accessKey };
            }
            runtime.getConfig().setFirstPage(false);
            commitPageEventWithArgs(opTime, "Page_Usertrack", 1009, null, null, null, lKvs);
        }

        // An existing entry is reused, so an alias set earlier by setPageAlias and any stored
        // properties survive the enter.
        synchronized (pageLock) {
            String lCacheKey = "EasyTrace_" + pPageName;
            PageEntry lPageEntry;
            if (pageEntries.containsKey(lCacheKey)) {
                lPageEntry = pageEntries.get(lCacheKey);
            }else{
                lPageEntry = new PageEntry();
            }
            if(lPageEntry!=null) {
                lPageEntry.setEnterTime(opTime);
                // The next-page properties are copied before the store is cleared, so clearing
                // cannot empty what this entry keeps even when getProperties returns the live
                // store. Each batch therefore attaches to exactly one enter.
                Properties lNextPageProperties = ConfigProperties.getInstance().getProperties();
                Properties lNextPagePropertiesCopy = new Properties();
                lNextPagePropertiesCopy.putAll(lNextPageProperties);
                ConfigProperties.getInstance().clearProperties();
                if (lNextPagePropertiesCopy != null) {
                    // New values overwrite same-named keys already on the entry; other existing
                    // keys stay. For example, existing {a=1,b=2} plus new {b=5} gives {a=1,b=5}.
                    Properties lProperties = lPageEntry.getProperties();
                    if (lProperties != null) {
                        lProperties.putAll(lNextPagePropertiesCopy);
                        lPageEntry.setProperties(lProperties);
                    } else {
                        lPageEntry.setProperties(lNextPagePropertiesCopy);
                    }
                }

                lPageEntry.setPreControlName(controlEasyTraceName);
                // When getEName yields a name, prePageName stores that name while prePageXpath
                // keeps the raw previous page. leavePage derives the _spm pair from the xpath, so
                // both are needed.
                String  lCurrentEasyTracePageName_eName=H5PageHelper.getEName(lCurrentEasyTracePageName);
                if(!StringUtil.isEmpty(lCurrentEasyTracePageName_eName)){
                    lPageEntry.setPrePageName(lCurrentEasyTracePageName_eName);
                    lPageEntry.setPrePageXpath(lCurrentEasyTracePageName);
                }else{
                    lPageEntry.setPrePageName(lCurrentEasyTracePageName);
                    lPageEntry.setPrePageXpath(lCurrentEasyTracePageName);
                }
                lPageEntry.setKvs(kvs);
                if(pageEntries.containsKey(lCacheKey)){
                    pageEntries.remove(lCacheKey);
                }
                pageEntries.put(lCacheKey, lPageEntry);
            }
        }

    }


    /**
     * Arms the session timeout, then turns an entered "EasyTrace_" entry into a 2001 event. The
     * event carries the time since enter as duration, alias and eName substitution, and a derived
     * _spm. Afterwards it checks whether another package's activity is on top and, if so, closes
     * the foreground period.
     */
    public void leavePage(Date opTime, String pPageName,boolean isActivity,String... kvs){
        if(StringUtil.isEmpty(pPageName)){
            return;
        }

        // The timer is armed before any early return, so even the H5 short-circuit below leaves a
        // timeout running until the next enter cancels it.
        startSessionTimer();

        boolean isH5=H5PageHelper.isH5Page(pPageName);
        boolean isLastH5=isLastPageH5();

        // When an H5 page is left while the current page is also H5, enterH5Page has already
        // committed a 2001 for it, so the entry is dropped without a second event.
        if (isH5 && isLastH5) {
            Logger.log(1,"easyTraceLeave",String.format(" h5pageenter has called\uff0cso native(%s) no need to commit 2001! return!",pPageName));
            synchronized (pageLock) {
                String lCacheKey = "EasyTrace_" + pPageName;
                PageEntry lPageEntry = pageEntries.get(lCacheKey);
                if (lPageEntry != null) {
                    pageEntries.remove(lCacheKey);
                }
            }
            return;
        }


        if(isActivity) {
            runtime.getSession().onEnterBackground(pPageName);
        }

        // The duration is the wall-clock time since the entry's enter time. For example, entered
        // at 12:00:00.000 and left at 12:00:05.250 gives 5250 ms.
        long currentTimeStamp=System.currentTimeMillis();

        synchronized (pageLock) {
            String lCacheKey = "EasyTrace_" + pPageName;
            PageEntry lPageEntry = pageEntries.get(lCacheKey);
            // An alias placeholder that no enter has used yet stays for the next enter.
            if (lPageEntry != null && lPageEntry.getEnterTime() != null) {
                // Precedence on duplicate keys runs from leave kvs, to enter kvs, to entry
                // properties. For example, a leave "a=1", an enter "a=2,b=3" and properties
                // {b=4,c=5} give a=1,b=3,c=5, in hash order.
                String[] ss = mergeKvsArrays(kvs, lPageEntry.getKvs());
                ss=mergeKvsIntoProperties(ss,lPageEntry.getProperties());
                long duration = currentTimeStamp - lPageEntry.getEnterTime().getTime();
                String lPageAlias = lPageEntry.getPageAlias();
                // An alias replaces the page name, becomes the session's current page, and
                // rewrites the xpath pairs. Any pair containing "_xp" becomes "_xp=" plus the
                // alias hash, and one containing "_xPath" becomes "_xPath=" plus the alias; the
                // case differs, so the two tests do not overlap.
                if(!StringUtil.isEmpty(lPageAlias)){
                    pPageName=lPageAlias;
                    runtime.getSession().setCurrentPage(lPageAlias);
                    if(ss!=null && ss.length>0) {
                        for (int i = 0; i < ss.length; i++) {
                            if (ss[i].contains("_xp")) {
                                ss[i] = "_xp=" + StringUtils.javaHash(lPageAlias);
                            } else if (ss[i].contains("_xPath")) {
                                ss[i] = "_xPath=" + lPageAlias;
                            }
                        }
                    }
                }

                // The eName lookup runs after alias substitution, so an alias can itself be mapped
                // to an eName.
                String eName=H5PageHelper.getEName(pPageName);
                if(!StringUtil.isEmpty(eName)){
                    pPageName=eName;
                }
                String prePageName = lPageEntry.getPrePageXpath();
                Properties tProperties=parseKvsToProperties(ss);
                String _lspm=null;
                if(tProperties!=null){
                    _lspm=tProperties.getProperty("_spm");
                }
                // A _spm is derived only when a real previous xpath exists and the kvs carry no
                // _spm, or only "0-0-0". For example, previous xpath "_o_p_home" is hashed as
                // "home", giving "_spm=<hash>-0-0".
                if(prePageName!=null && !prePageName.isEmpty() && !prePageName.equals("-") && (_lspm==null || ( _lspm!=null && _lspm.equals("0-0-0")))) {
                    if (prePageName != null && prePageName.startsWith("_o_p_")) {
                        prePageName = prePageName.substring(5);
                    }
                    String preSpm = "_spm=" + StringUtils.javaHash(prePageName) + "-0-0";
                    String[] spmStrArr = {preSpm};
                    Logger.log(1,"easyTraceLeave",String.format("prePageName(%s) prexpath(%s)  preSpm(%s)",prePageName,lPageEntry.getPrePageXpath(),preSpm));
                    // The derived pair is passed first, so it overrides an existing "_spm=0-0-0".
                    ss = mergeKvsArrays(spmStrArr, ss);
                }


                // This marker makes commitEventInternal, when easy trace is enabled, strip it and
                // skip both the "Page_" prefix and the previous-page fallback.
                pPageName="_EASY_TRACE_" + pPageName;
                // The event is stamped with the enter time rather than the leave time; the time
                // spent is carried as the duration argument.
                commitPageEventWithArgs(lPageEntry.getEnterTime(), pPageName, 2001, lPageEntry.getPrePageName(), lPageEntry.getPreControlName(), duration, ss);
                pageEntries.remove(lCacheKey);
            }
        }

        // If the top activity cannot be found, cn is null and the app is treated as still in
        // front, so no background handling runs.
        ComponentName cn = ActivityHelper.getTopActivity(runtime.getContext());
        boolean toBackground = false;
        if(cn !=null){
            Log.i("PackageName", "packagename="+cn.getPackageName());
            toBackground = !cn.getPackageName().equals(runtime.getContext().getPackageName());
        }
        if(toBackground){
            String[] lKvs = null;
            if (!runtime.getSoftConfig().getAppKey().equals(accessKey)) {
                lKvs = new String[2];
                lKvs[0]="_ak="+ accessKey;
            }
            // Both take* calls run whenever the app went to background, even though the 1010 event
            // that uses them is only committed below API 14.
            long easyTraceForegroundResident=runtime.getSession().takeForegroundTime();
            long handForegroundResident=runtime.getSession().takeResidentTime();
            if (Build.VERSION.SDK_INT < 14)
                commitPageEventWithArgs(opTime, "Page_UT", 1010, easyTraceForegroundResident, handForegroundResident, null, lKvs);
            runtime.getUploader().onBackground("Page_Usertrack");
            // Setting the first-page flag again makes the next enter commit a new 1009 for the
            // next foreground period.
            runtime.getConfig().setFirstPage(true);
            commitPendingEvents();
        }
    }

    /**
     * Negative coordinates and empty or "-" pages are logged and dropped. Otherwise longitude and
     * latitude become arg1 and arg2 of a 1005 event on the given page key or name.
     */
    public void updateGpsInfo(Date opTime, String pageKeyOrPageName, double longitude, double latitude){
        if(longitude<0){
            Logger.log(2,"UpdateGPSInfo","Longitude not less than 0.");
            return;
        }
        if(latitude<0){
            Logger.log(2,"UpdateGPSInfo","Latitude not less than 0.");
            return;
        }
        if(StringUtil.isEmpty(pageKeyOrPageName)||pageKeyOrPageName.equals("-")){
            Logger.log(2,"UpdateGPSInfo","The pageKeyOrPageName can not be empty or '-'.");
            return;
        }
        commitPageEventWithArgs(opTime,pageKeyOrPageName,1005,longitude,latitude,null,(String[]) null);
    }


    public void commitPageEvent(Date opTime, String pageName, int eventID) {
        commitPageEventWithArgs(opTime, pageName, eventID, null, null, null, (String[]) null);
    }

    public void commitPageEvent(Date opTime, String pageName, int eventID, Object arg) {
        commitPageEventWithArgs(opTime, pageName, eventID, arg, null, null, (String[]) null);
    }

    public void commitPageEvent(Date opTime, String pageName, int eventID, Object arg1, Object arg2) {
        commitPageEventWithArgs(opTime, pageName, eventID, arg1, arg2, null, (String[]) null);
    }

    public void commitPageEvent(Date opTime, String pageName, int eventID, Object arg1, Object arg2, Object arg3) {
        commitPageEventWithArgs(opTime, pageName, eventID, arg1, arg2, arg3, (String[]) null);
    }

    /**
     * These overloads pass a null page, so commitEventInternal falls back to the session's
     * previous page for them.
     */
    public void commitEvent(Date opTime,int eventID) {
        commitEvent(opTime, eventID, null, null, null, (String[]) null);
    }

    public void commitEvent(Date opTime,int eventID,Object arg) {
        commitEvent(opTime, eventID, arg, null, null, (String[]) null);
    }

    public void commitEvent(Date opTime,int eventID,Object arg1,Object arg2) {
        commitEvent(opTime, eventID, arg1, arg2, null, (String[]) null);
    }

    public void commitEvent(Date opTime,int eventID,Object arg1,Object arg2,Object arg3) {
        commitEvent(opTime, eventID, arg1, arg2, arg3, (String[]) null);
    }

    public  void commitEvent(Date opTime, int eventID, Object arg1, Object arg2, Object arg3, String... kvs) {
        commitPageEventWithArgs(opTime, null, eventID, arg1, arg2, arg3, kvs);
    }

    /**
     * Empty values return silently, while values failing validation log an ArgsError. Only a fully
     * valid pair updates the access key, the soft config and the upload manager together.
     */
    public void setAppCredentials(String appKey,String appSecret){
        if(StringUtil.isEmpty(appKey)||StringUtil.isEmpty(appSecret)){
            return;
        }
        if(InputValidator.isValidValue(appKey)&&InputValidator.isValidValue(appSecret)) {
            // The access key is the key these credentials name; _ak is sent only when it differs
            // from the runtime's app key.
            accessKey = appKey;
            runtime.getSoftConfig().setAppKey(appKey);
            runtime.getSoftConfig().setAppSecret(appSecret);
            UploadManager.getInstance().setCredentials(new AppCredentials(appKey, appSecret));
        }else{
            Logger.error(1,"ArgsError","Appkey or AppSecret can not be '\\n' or \"||\"");
        }
    }
    public void disableUpload() {
        runtime.getSoftConfig().setUploadDisabled(true);
    }

	/**
	 * Normalises the page and arguments and then records the event. Steps in order: strip the
	 * easy-trace marker, trim, drop page events in background mode, resolve the page (previous
	 * page, page key, "Page_" prefix), default empty args to "-", and keep a session history.
	 * Control events get page-qualified names and keep-key pairs.
	 */
	void commitEventInternal(Date opTime, String pageName, int eventID, String arg1, String arg2, String arg3,String... kvs){
	    boolean isEasyTraceFlag=false;
        // The marker is honoured only when easy trace is enabled. Everything up to and including
        // it is cut, so "_EASY_TRACE_home" becomes "home" with the flag set. With easy trace
        // disabled, the marker stays in the name and gets the "Page_" prefix.
        if(TraceSettings.getInstance().isEasyTraceEnabled()&&pageName!=null&&pageName.contains("_EASY_TRACE_")){
            int pos=pageName.indexOf("_EASY_TRACE_");
            int len="_EASY_TRACE_".length();
            pageName=pageName.substring(pos+len);
            isEasyTraceFlag=true;
        }
        if (!StringUtil.isEmpty(pageName)) {
            pageName = pageName.trim();
        }
        if (!StringUtil.isEmpty(arg1)) {
            arg1 = arg1.trim();
        }
        if (!StringUtil.isEmpty(arg2)) {
            arg2 = arg2.trim();
        }
        if (!StringUtil.isEmpty(arg3)) {
            arg3 = arg3.trim();
        }

        // In background mode, ids 2000–3000, 1009 and 1010 are dropped before any recording. Other
        // ids, such as 19999 custom events, still go through.
        if(runtime.getConfig().isSwitchBackground() &&
                (eventID>=2000 && eventID<=3000 || eventID==1010 || eventID==1009)){
            if(runtime.getSoftConfig().isDebugMode()){
                Logger.error(1,"EventID is not permitted in background mode[TBSSE].","Buried in background mode, does not allow page event.");
            }
            return;
        }
        // Flagged easy-trace events never borrow the previous page, so a flagged event with an
        // empty name ends in the undefined-page check below.
        if (StringUtil.isEmpty(pageName)&&!isEasyTraceFlag) {
            pageName = runtime.getSession().getPreviousPage();
        }
        String page = pageName;

        // Names starting with "com." are treated as page keys and resolved through the session;
        // "Page_" names and flagged names are left as they are.
        if (!StringUtil.isEmpty(page) && page.startsWith("com.")&&!page.startsWith("Page_")&&!isEasyTraceFlag) { // pageKey
            page = runtime.getSession().getPageName(page);
        }
        // For example, "Detail" becomes "Page_Detail", while "Page_Detail", "-" and flagged names
        // are unchanged.
        if (!StringUtil.isEmpty(page) && !page.equals("-")&&!page.startsWith("Page_")&&!isEasyTraceFlag) { // pageName
            page = "Page_" + page;
        }
        if(StringUtil.isEmpty(page)||page.equals("-")){
            if(runtime.getSoftConfig().isDebugMode()&&!runtime.getConfig().isSwitchBackground()){
                Logger.error(1,"PageNameUndefinedException",String.format("Please call enterWithPageName(TBS.Page.enterWithPageName) method first.(EentID:%s,arg1:%s,arg2:%s,arg3:%s)",eventID,arg1,arg2,arg3));
            }
            return;
        }
        // The "-" defaults are applied after the recorder check above logs the raw values, so the
        // recorder and logger both see "-" for empty arguments.
        if(StringUtil.isEmpty(arg1)){
            arg1="-";
        }
        if(StringUtil.isEmpty(arg2)){
            arg2="-";
        }
        if(StringUtil.isEmpty(arg3)){
            arg3="-";
        }

        // A failing recorder is printed and ignored, so the trace logger below still receives the
        // event.
        try {
            runtime.getSessionRecorder().record(page, eventID, arg1, arg2, arg3,kvs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0x834 equals 2100, so the mask test passes when every bit of 2100 is also set in
        // eventID. 2101, 2102 and 2103 pass and take this control branch; 2104 gives 2096 and
        // falls to the plain branch.
        if(eventID<=2200 && eventID>=2100 && (eventID & 0x834) == 2100) {
            // Empty names were defaulted to "-" above, so both empty and "-" control names reach
            // the error. A name ending in "-", such as "Button-" built from an empty controlName,
            // is skipped without any message.
            if (!StringUtil.isEmpty(arg1) && !arg1.equals("-")) {
                if (!arg1.endsWith("-")) {
                    // For example, page "Page_Home" with arg1 "Button-Buy" records
                    // "Page_Home_Button-Buy". An arg1 carrying the "#aplus_logkey#" marker, which
                    // clickH5Control adds, is recorded with the marker removed and no page prefix.
                    if (!arg1.startsWith("#aplus_logkey#")) {
                        arg1 = page + "_" + arg1;
                    } else {
                        arg1 = arg1.substring("#aplus_logkey#".length());
                    }

                    // For control events, the session's last control replaces arg2 in the recorded
                    // event, whatever the caller passed.
                    String lastControlName = runtime.getSession().getLastControl();
                    if (StringUtil.isEmpty(lastControlName)) {
                        lastControlName = "-";
                    }
                    String[] keepKeysName = null;
                    // Keep keys come from the page key itself, or from the current page key when
                    // the event's page name equals the session's previous page. Their values are
                    // appended after the caller's kvs.
                    if (pageName != null) {
                        if (pageName.startsWith("com.")) {
                            keepKeysName = runtime.getSession().getPageKeyNames(pageName);
                        } else if (pageName.equals(runtime.getSession().getPreviousPage())) {
                            keepKeysName = runtime.getSession().getPageKeyNames(runtime.getSession().getCurrentPageKey());
                        }
                    }
                    if (keepKeysName != null) {
                        String[] keepKeysValue = runtime.getSession().getKeyPairs(keepKeysName);
                        if (keepKeysValue != null) {
                            if (kvs == null) {
                                kvs = keepKeysValue;
                            } else {
                                String[] new_kvs = new String[keepKeysValue.length + kvs.length];
                                System.arraycopy(kvs, 0, new_kvs, 0, kvs.length);
                                System.arraycopy(keepKeysValue, 0, new_kvs, kvs.length, keepKeysValue.length);
                                kvs = new_kvs;
                            }
                        }

                    }
                    // The sequence advances only on acceptance, so rejected events do not leave
                    // gaps.
                    if (runtime.getTraceLogger().recordEvent(opTime, eventSequence, page, eventID, arg1,
                            lastControlName, arg3, kvs)) {
                        eventSequence++;
                    }
                    // The page-qualified control name becomes the session's current control after
                    // each recorded control event.
                    runtime.getSession().setCurrentControl(arg1);
                }
            } else {
                Logger.error(1, "ControlNameUndefinedException",
                        "The controls buried point, check the transmission control name is the empty value or '-'");
            }
        }else
        {
            if (runtime.getTraceLogger().recordEvent(opTime,eventSequence, page, eventID, arg1, arg2 ,arg3, kvs)) {
                eventSequence++;
            }
        }

    }

    /**
     * Returns null for null input. Non-String keys and pairs with an empty key or value are
     * dropped, and both sides are URL-encoded as UTF-8, so "a b" becomes "a+b". The
     * UnsupportedEncodingException branch cannot be reached, because every JVM supports UTF-8.
     */
    private static Properties encodeProperties(Properties pProperties) {
        Properties properties = null;
        if (pProperties != null) {
            properties = new Properties();
            Set<Object> lKeys = pProperties.keySet();
            for (Object key : lKeys) {
                if (key instanceof String) {
                    Object lValue = pProperties.get(key);
                    String lSKey = StringUtil.convertObjectToString(key);
                    String lSValue = StringUtil.convertObjectToString(lValue);
                    if (!StringUtil.isEmpty(lSKey) && !StringUtil.isEmpty(lSValue)) {
                        try {
                            properties.setProperty(URLEncoder.encode(lSKey, "UTF-8"), URLEncoder.encode(lSValue, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return properties;
    }

	/**
	 * A custom event is recorded as id 19999 on "Page_Extend", with the event id as arg1 and "0"
	 * as the duration in arg3. Invalid ids are logged and not recorded.
	 */
	public void commitEvent(Date pOpTime, String pEventID, Properties pProperties){
        if(!InputValidator.isValidEventId(pEventID)){
            Logger.error(1,"EventIDInvalidError","The EventID of commitEvent() has invalid character!");
        }else {
            String lPageName = "Page_Extend";
            int lEventID = 19999;
            String lArg1 = pEventID;
            String lArg2 = null;
            String lArg3 = "0";
            String[] lArgs = PropertyUtils.toKvArray(encodeProperties(pProperties));

            commitEventInternal(pOpTime, lPageName, lEventID, lArg1, lArg2, lArg3, lArgs);
        }
	}

	/**
	 * The duration is end minus start, raised to 0 when negative, and sent as text in arg3. For
	 * example, start 1000 and end 4500 give "3500". The properties of both halves are merged,
	 * URL-encoded and passed as kvs.
	 */
	private void commitEventDuration(Date pOpTime, String pEventID, long pStartTime, long pEndTime, Properties pOldProperties, Properties pNewProperties){
        String lPageName = "Page_Extend";
        int lEventID = 19999;
        String lArg1 = pEventID;
        long lTime = pEndTime - pStartTime;
        if(lTime<0)
            lTime = 0;
        String lArg3 = ""+lTime;
        Properties lMergedProperties = PropertyUtils.merge(pNewProperties, pOldProperties);
        String[] lArgs = PropertyUtils.toKvArray(encodeProperties(lMergedProperties));
        commitEventInternal(pOpTime, lPageName, lEventID, lArg1, null, lArg3, lArgs);
	}

    /**
     * With a pending end for the same id, a duration event is committed at once and nothing is
     * stored. Otherwise a begin timer is stored, replacing any earlier begin, so a repeated start
     * restarts the timing.
     */
    public void startEvent(Date pOpTime, String pEventID, Properties pProperties){
        if(!InputValidator.isValidEventId(pEventID)){
            Logger.error(1,"EventIDInvalidError","The EventID of commitEvent() has invalid character!");
        }else {
            // limit the cache data
            if (eventTimers.size() > 2000) {
                eventTimers.clear();
            }
            if(eventTimers.containsKey(pEventID)){
                EventTimer lObject = eventTimers.get(pEventID);
                eventTimers.remove(pEventID);
                if(lObject!=null && !lObject.isBeginState())
                {
                    commitEventDuration(pOpTime, pEventID, pOpTime.getTime(), lObject.getTimestamp(), pProperties, lObject.getProperties());
                    return;
                }
            }
            EventTimer lObject = new EventTimer();
            lObject.setTimestamp(pOpTime.getTime());
            lObject.setProperties(pProperties);
            lObject.setBeginState();
            eventTimers.put(pEventID, lObject);
        }
    }

    /**
     * An invalid id also discards any pending half for that id before the error is logged. With a
     * pending begin, the duration runs from its timestamp to pOpTime; otherwise an end marker
     * waits for a later start, and a repeated end replaces it.
     */
    public void endEvent(Date pOpTime, String pEventID, Properties pProperties){
        if(!InputValidator.isValidEventId(pEventID)){
            if(eventTimers.containsKey(pEventID)){
                eventTimers.remove(pEventID);
            }
            Logger.error(1, "EventIDInvalidError", "The EventID of commitEvent() has invalid character!");
        }else {
            if (eventTimers.containsKey(pEventID)) {
                EventTimer lObject = eventTimers.get(pEventID);
                eventTimers.remove(pEventID);
                if (lObject != null && lObject.isBeginState()) {
                    commitEventDuration(pOpTime, pEventID, lObject.getTimestamp(), pOpTime.getTime(), lObject.getProperties(), pProperties);
                    return;
                }
            }
            EventTimer lObject = new EventTimer();
            lObject.setTimestamp(pOpTime.getTime());
            lObject.setProperties(pProperties);
            lObject.setEndState();
            eventTimers.put(pEventID, lObject);
        }
    }


	/**
	 * Ids of 0 or below are dropped silently. Argument objects are turned into strings with
	 * StringUtil.convertObjectToString before commitEventInternal sees them.
	 */
	public void commitPageEventWithArgs(Date opTime, String pageName, int eventID, Object arg1, Object arg2, Object arg3,
			String... kvs) {
		if (eventID > 0) { // valid event id
			commitEventInternal(opTime, pageName, eventID, StringUtil.convertObjectToString(arg1), StringUtil.convertObjectToString(arg2),
					StringUtil.convertObjectToString(arg3), kvs);
		}
	}

    /**
     * Empty order ids are logged as errors; otherwise the id becomes arg1 of event 8001 on
     * "Page_Trade".
     */
    public void commitTrade(Date opTime,String bizOrderID) {
        if(!StringUtil.isEmpty(bizOrderID)){
            commitPageEvent(opTime,"Page_Trade",8001,bizOrderID);
        }else{
            Logger.error(1, "TradeInvalidException", "BizOrderID can not be empty.");
        }
    }

    /**
     * The page name comes from the session's mapping for this key. If none is mapped,
     * enterPageWithName falls back to using the key as the name.
     */
    public void enterWithPageKey(Date opTime,String pageKey, String... kvs){
        if(StringUtil.isEmpty(pageKey)||pageKey.equals("-")){
            Logger.error(1, "PageKeyUndefinedException", "Please check the page key is empty or '-'.");
            return;
        }
        String pageName=runtime.getSession().getPageName(pageKey);

        enterPageWithName(opTime,pageKey,pageName, kvs);
    }

    /**
     * Plain concatenation with duplicates kept, the first array first. When either side is null or
     * empty, the other array is returned as it is, without a copy.
     */
    private String[] mergeKvs(String[] pKvs1,String[] pKvs2){
        String[] new_kvs=null;
        if(pKvs1==null || pKvs1.length==0)
        {
            return pKvs2;
        }else if(pKvs2==null || pKvs2.length==0){
            return pKvs1;
        }
        new_kvs = new String[pKvs1.length + pKvs2.length];
        System.arraycopy(pKvs1, 0, new_kvs, 0, pKvs1.length);
        System.arraycopy(pKvs2, 0, new_kvs, pKvs1.length, pKvs2.length);
        return new_kvs;
    }

    /**
     * Appends "key=value" for each property whose key and value are both non-empty. Nothing is
     * deduplicated, so a key present in both inputs appears twice; the appended order follows the
     * Properties hash order.
     */
    private String[] mergeKvsWithProperties(String[] pKvs1,Properties pKvs2){
        // copy properties to new var
        if(pKvs2!=null){
            Set<Object> keys = pKvs2.keySet();
            List<String> lNValues=new LinkedList<String>();
            for(Object key:keys){
                String sKey=StringUtil.convertObjectToString(key);
                String sValue=StringUtil.convertObjectToString(pKvs2.get(key));
                if(!StringUtil.isEmpty(sKey) && !StringUtil.isEmpty(sValue)){
                    lNValues.add(sKey+"="+sValue);
                }
            }
            if(lNValues.size()>0)
            {
                String[] lV=new String[lNValues.size()];
                pKvs1=mergeKvs(pKvs1,lNValues.toArray(lV));
            }
        }
        return pKvs1;
    }

     /**
      * Each entry is split at its first "=", so "a=b=c" gives key "a" and value "b=c". Entries
      * without "=" are skipped, later duplicates overwrite earlier ones, and null or empty input
      * returns null.
      */
     private Properties parseKvsToProperties(String[] strArr) {
        Properties tmpPro = null;
        if (strArr != null && strArr.length != 0) {
            tmpPro = new Properties();
            for (String kv : strArr) {
                int pos = kv.indexOf("=");
                if (pos != -1) {
                    String tkey = kv.substring(0, pos);
                    String tvalue = kv.substring(pos + 1);
                    tmpPro.setProperty(tkey, tvalue);
                }
            }
        }
          return tmpPro;
     }

    /**
     * Merges by key, and the first array wins on conflicts. For example, {"a=1","b=2"} with
     * {"b=9","c=3"} gives a=1,b=2,c=3 in hash order. When either side is empty, the other is
     * returned unfiltered, so entries without "=" are only dropped when both sides have content.
     */
    private String[] mergeKvsArrays(String[] pKvs1,String[] pKvs2){
        // copy properties to new var
        if(pKvs1==null || pKvs1.length==0)
        {
            return pKvs2;
        }else if(pKvs2==null || pKvs2.length==0){
            return pKvs1;
        }

        Properties pKV2=new Properties();
        for (String kv:pKvs2){
            if(kv==null){
                continue;
            }
            int pos=kv.indexOf("=");
            if(pos==-1){
                continue;
            }else{
                String tkey=kv.substring(0,pos);
                String tvalue=kv.substring(pos+1);
                pKV2.setProperty(tkey,tvalue);
            }
        }
        pKvs1=mergeKvsIntoProperties(pKvs1,pKV2);

        return pKvs1;
    }

     /**
      * With null properties, pKvs1 is returned unchanged. Otherwise the clone keeps the caller's
      * Properties untouched, pKvs1 values override cloned keys, and the result is rebuilt as
      * "key=value" in hash order, or null when nothing remains. Unlike mergeKvsWithProperties,
      * only the key has to be non-empty.
      */
     private String[] mergeKvsIntoProperties(String[] pKvs1,Properties pKvs2){
         // copy properties to new var
         if(pKvs2!=null) {
             Properties pKVS=(Properties)pKvs2.clone();
             if(pKvs1!=null)
             {
                 for (String kv:pKvs1){
                     if(kv==null){
                         continue;
                     }
                     int pos=kv.indexOf("=");
                     if(pos==-1){
                         continue;
                     }else{
                         String tkey=kv.substring(0,pos);
                         String tvalue=kv.substring(pos+1);
                         pKVS.setProperty(tkey,tvalue);
                     }
                 }
             }
             Set<Object> keys = pKVS.keySet();
             List<String> lNValues = new LinkedList<String>();
             for (Object key : keys) {
                 String sKey = StringUtil.convertObjectToString(key);
                 String sValue = StringUtil.convertObjectToString(pKVS.get(key));
                 if (!StringUtil.isEmpty(sKey)) {
                     lNValues.add(sKey + "=" + sValue);
                 }
             }
             if (lNValues.size() > 0) {
                 String[] lV = new String[lNValues.size()];
                 pKvs1 = lNValues.toArray(lV);
             }else{
                 pKvs1 = null;
             }
         }
         return pKvs1;
     }

    /**
     * Page-key enter path. It handles a session restart, registers the key's name, implicitly
     * leaves a different page that is still open, notifies the session, and appends keep-key
     * values. On the first page of a foreground period it commits 1009, then stores a PageEntry
     * under the raw key for leavePageByKey.
     */
    public void enterPageWithName(Date opTime,String pageKey,String page, String... kvs){
                    // With easy trace enabled, the timer is not cancelled here; enterPage cancels
                    // it without condition.
                    if (!TraceSettings.getInstance().isEasyTraceEnabled()) {
                        cancelSessionTimer();
                    }
                    // The very first enter only marks _hp=1. An enter after a timeout
                    // (pendingSessionRestart) also renews the session id, because the old session
                    // expired while the app was away.
                    if (firstPage || pendingSessionRestart) {
                        // Renew session id
                        Properties lProperties = new Properties();
                        lProperties.setProperty("_hp", "1");
                        runtime.getSession().mergeProperties(lProperties);
                        boolean lFPF = firstPage;
                        firstPage = false;
                        pendingSessionRestart = false;
                        if (!lFPF) {
                          runtime.getSession().renewSessionId();
                        }
                    }

                    if (StringUtil.isEmpty(page) || page.equals("-")) {
                        page = pageKey;
                    }

                    // Registers the "Page_"-prefixed name for the key in the session; it logs and
                    // does nothing when the key or page is empty.
                    createPage(opTime, pageKey, page);

                    // adjust page parameters
                    if (page != null && !page.startsWith("Page_")) {
                        page = "Page_" + page;
                    }


                    // The page is still entered when the previous page was never left. A different
                    // current key that is not marked left gets a leavePageByKey first, so its
                    // duration event is committed before the new page's state replaces it.
                    if (!StringUtil.isEmpty(pageKey)) {
                        if (!StringUtil.isEmpty(runtime.getSession().getPreviousPage())) {
                            String currentPageKey = runtime.getSession().getCurrentPageKey();
                            if (!StringUtil.isEmpty(currentPageKey)) {
                                if (!runtime.getSession().isPageLeft()
                                        && !pageKey.equals(currentPageKey)) {
                                    leavePageByKey(opTime, currentPageKey);
                                }
                            }
                        }
                        // Handle from the previous page information
                        String oldPage = runtime.getSession().getPreviousPage();
                        if (StringUtil.isEmpty(oldPage)) {
                            oldPage = "-";
                        }
                        String controlName = runtime.getSession().getLastControl();
                        if (StringUtil.isEmpty(controlName)) {
                            controlName = "-";
                        }

                        String lPageAlias = null;
                        PageEntry lPageEntry = null;
                        synchronized (pageLock) {
                            // setPageAlias keeps aliases under the "EasyTrace_" key of the page.
                            if (pageEntries.containsKey("EasyTrace_" + pageKey)) {
                                lPageEntry = pageEntries.get("EasyTrace_" + pageKey);
                            }
                            if (lPageEntry != null) {
                                lPageAlias = lPageEntry.getPageAlias();
                            }
                        }

                        if (!StringUtil.isEmpty(lPageAlias)) {
                            runtime.getSession().onPageEnter(pageKey, lPageAlias);
                        } else {
                            runtime.getSession().onPageEnter(pageKey, page);
                        }

                        // get custom page parameters
                        String[] keepKeysName = runtime.getSession().getPageKeyNames(pageKey);
                        if (keepKeysName != null) {
                            String[] keepKeysValue = runtime.getSession().getKeyPairs(keepKeysName);
                            kvs = mergeKvs(kvs,keepKeysValue);
                        }

                        // Handle the first page
                        if (runtime.getConfig().isFirstPage() && !runtime.getConfig().isSwitchBackground()) {
                            Properties lProperties = new Properties();
                            lProperties.setProperty("_hp", "1");
                            runtime.getSession().mergeProperties(lProperties);
                            runtime.getConfig().setFirstPage(false);
                            if(!TraceSettings.getInstance().isEasyTraceEnabled()){
                                if(StringUtil.isEmpty(runtime.getSession().getPreviousPage())){ // cold start
                                    commitPageEventWithArgs(opTime, "Page_Usertrack", 1009, null, null, null, (String[]) null);
                                }else{
                                    commitPageEventWithArgs(opTime, runtime.getSession().getPreviousPage(), 1009, null, null, null, (String[]) null);
                                }
                            }
                        }
                        // The entry is keyed by the bare page key, which is what leavePageByKey
                        // looks up.
                        synchronized (pageLock) {
                            if (pageEntries.containsKey(pageKey)) {
                                lPageEntry = pageEntries.get(pageKey);
                            }else{
                                lPageEntry = new PageEntry();
                            }
                            if(lPageEntry!=null) {
                                lPageEntry.setEnterTime(opTime);
                                lPageEntry.setPreControlName(controlName);
                                lPageEntry.setPrePageName(oldPage);
                                lPageEntry.setKvs(kvs);
                                if(pageEntries.containsKey(pageKey)){
                                    pageEntries.remove(pageKey);
                                }
                                pageEntries.put(pageKey, lPageEntry);
                            }
                        }
                    }else{
                        Logger.error(1, "PageKeyUndefinedException", "Please check the enter method passed the name of the page is empty value or '-'");
                    }
    }
    /**
     * Synchronized on the tracker instance rather than pageLock, so it only serialises against
     * itself; startSessionTimer is not synchronized.
     */
    private synchronized void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread once the timeout elapses. If the top activity cannot be
     * determined, toBackground stays true and the session is reset anyway. A reset clears the
     * session properties and flags pendingSessionRestart; any exception during the reset is
     * ignored.
     */
    class SessionTimeoutTask extends TimerTask {

        private SessionTimeoutTask() {
        }

        @Override
        public void run() {
            boolean toBackground = true;
            try {
                ComponentName cn = ActivityHelper
                        .getTopActivity(runtime.getContext());
                if (cn != null) {
                    toBackground = !cn.getPackageName().equals(runtime.getContext().getPackageName());
                }
            } catch (Throwable ignored) {
            }
            if (toBackground) {
                try {
                    if(TraceSettings.getInstance().isEasyTraceEnabled()){
                        // With easy trace enabled, the cached H5 URL is cleared as well, so a
                        // later H5 enter does not reuse a URL from the expired session.
                        H5PageHelper.cachedUrl=null;
                    }
                    runtime.getSession().resetProperties();
                    pendingSessionRestart = true;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The configured timeout is multiplied by 1000 for Timer.schedule's milliseconds, so 30
     * becomes 30000 ms. Zero or negative values disable the timer. Each call creates a new Timer
     * whose thread ends when cancelSessionTimer cancels it.
     */
    private void startSessionTimer() {
        long lTimeoutV = runtime.getConfig().getSessionTimeout() * 1000;
        if (lTimeoutV > 0) {
            cancelSessionTimer();
            sessionTimerTask = new SessionTimeoutTask();
            sessionTimer = new Timer();
            sessionTimer.schedule(
                    sessionTimerTask,
                    lTimeoutV);
        }
    }
    /**
     * Page-key leave path. When the session accepts the leave, the stored entry becomes a 2001
     * event, or 2005 with easy trace enabled, carrying the session's last page duration. If
     * another package is now on top, the foreground period is closed; finally a session end is
     * checked when the app is in background.
     */
    public void leavePageByKey(Date opTime, String pageKey, String... kvs) {
        if(!TraceSettings.getInstance().isEasyTraceEnabled()) {
            startSessionTimer();
        }
        if (!StringUtil.isEmpty(pageKey)) {
            String pageName = runtime.getSession().getPageName(pageKey);
            // A key without a mapped name is logged and nothing else happens, but the timer armed
            // above stays scheduled.
            if (StringUtil.isEmpty(pageName) || pageName.equals("-")) {
                Logger.error(1, "PageNameUndefinedException", String.format("PageName is empty. ((PageKey:%s).)", pageKey));
                return;
            }
            ComponentName cn = ActivityHelper.getTopActivity(runtime
                    .getContext());
            boolean toBackground = false;
            if(cn !=null){
                Log.i("PackageName", "packagename="+cn.getPackageName());
                toBackground = !cn.getPackageName().equals(runtime.getContext().getPackageName());
            }
            // Nothing is committed unless the session's onPageLeave returns true. Duration then
            // comes from the session rather than from the entry's enter time.
            if (runtime.getSession().onPageLeave(pageKey)) {
                // get page duration
                long duration = runtime.getSession().getLastPageDuration();
                synchronized(pageLock){
                    PageEntry lPageEntry = pageEntries.get(pageKey);
                    if (lPageEntry != null) {
                        // Caller kvs come first, then the enter-time kvs, then the entry
                        // properties as "k=v". Nothing is deduplicated, so a key can appear more
                        // than once.
                        String[] ss = mergeKvsWithProperties(mergeKvs(kvs, lPageEntry.getKvs()), lPageEntry.getProperties());
                        // setPageAlias keeps aliases under the "EasyTrace_" key of the page.
                        PageEntry lAliasEntry = pageEntries.get("EasyTrace_" + pageKey);
                        String lPageAlias = lAliasEntry == null ? null : lAliasEntry.getPageAlias();
                        if(!StringUtil.isEmpty(lPageAlias)){
                            pageName=lPageAlias;
                            runtime.getSession().onPageChanged(lPageAlias);
                        }
                        if(!TraceSettings.getInstance().isEasyTraceEnabled()) {
                            commitPageEventWithArgs(lPageEntry.getEnterTime(), pageName, 2001, lPageEntry.getPrePageName(),
                                    lPageEntry.getPreControlName(), duration, ss);
                        }else{
                            commitPageEventWithArgs(lPageEntry.getEnterTime(), pageName, 2005, lPageEntry.getPrePageName(),
                                    lPageEntry.getPreControlName(), duration, ss);
                        }
                        pageEntries.remove(pageKey);
                    }
                }
                // The 1010 event and the uploader notice are skipped with easy trace enabled, but
                // the first-page flag is still set again and the pending config is committed.
                if (toBackground) {
                    if(!TraceSettings.getInstance().isEasyTraceEnabled()){
                        if (Build.VERSION.SDK_INT < 14)
                            commitPageEventWithArgs(opTime, pageName, 1010,
                                    runtime.getSession().takeResidentTime(), null, null, (String[]) null);
                        runtime.getUploader().onBackground("Page_Usertrack");
                    }
                    runtime.getConfig().setFirstPage(true);
                    commitPendingEvents();
                }
            }
        } else {
            Logger.error(1, "PageKeyUndefinedException", "Please check page Key passed to the leave method is empty");
        }

        // When the app is found in background and the flag is still clear, commitSessionEnd closes
        // the period. If the branch above already set the flag, this check skips it, so the period
        // is not closed twice.
        if (!runtime.getConfig().isFirstPage()) {
            if (DeviceHelper.getSdkVersion() >= 7 && DeviceHelper.isAppInBackground(runtime.getContext())) {
                commitSessionEnd(opTime);
            }
        }
    }

    /**
     * Commits 1010 with the resident time on "Page_Usertrack" on any SDK level, then notifies the
     * uploader, sets the first-page flag again and commits the pending config. The flag check
     * makes a repeat call a no-op.
     */
    private void commitSessionEnd(Date opTime) {
        if (!runtime.getConfig().isFirstPage()) {
            commitPageEventWithArgs(opTime, "Page_Usertrack", 1010,
                    runtime.getSession().takeResidentTime(), null, null, (String[]) null);
            runtime.getUploader().onBackground("Page_Usertrack");
            runtime.getConfig().setFirstPage(true);
            commitPendingEvents();
        }
    }

    /**
     * Commits the common config store when the config manager returns one; otherwise it does
     * nothing.
     */
    private void commitPendingEvents() {
        ConfigStore ppc = runtime.getConfigManager().getCommonConfig();
        if (ppc != null) {
            ppc.commit();
        }
    }


    /**
     * No event is committed. The page is only marked paused in the session, and an error is logged
     * when that succeeds but the recorded duration is zero or less, meaning the page was never
     * entered.
     */
    public void destroyPage(Date opTime,String pageKey, String... kvs) {
        // Check the page name
        if (StringUtil.isEmpty(pageKey)) {
            Logger.error(1, "PageKeyUndefinedException", "Please check page Key passed to the destroy method is empty");
            return;
        }
        String pageName = runtime.getSession().getPageName(pageKey);
        if (StringUtil.isEmpty(pageName) || pageName.equals("-")) {
            Logger.error(1, "PageNameUndefinedException", String.format("PageName is empty. ((PageKey:%s).)", pageKey));
            return;
        }
        long pageFinishDuration = runtime.getSession().getPageDuration(pageKey);

        if (runtime.getSession().markPageAsPaused(pageKey)) {
            if (pageFinishDuration <= 0) {
                String errorMessage = String.format("Please call TBS.Page.enter first(PageKey:%s).", pageKey);
                Logger.error(1, "Method is not called Exception", errorMessage);
            }
        }
    }

    /**
     * Empty keys and empty or "-" names are logged and dropped. For example, key "com.app.Detail"
     * with page "Detail" is registered as "Page_Detail".
     */
    public void createPage(Date opTime,String pageKey,String page) {
        // Check the page name
        if (StringUtil.isEmpty(pageKey)) {
            Logger.error(1, "PageKeyUndefinedException", "Please check page Key passed to the create method is empty");
            return;
        }
        if (StringUtil.isEmpty(page) || page.equals("-")) {
            Logger.error(1, "PageNameUndefinedException",
                    String.format("Please check PageKey corresponding page has defined(PageKey:%s).", pageKey)
            );
            return;
        }
        if (!page.startsWith("Page_")) {
            page = "Page_" + page;
        }

        runtime.getSession().setPageAlias(pageKey, page);
    }

    public void setChannel(String channel) {
        if (!StringUtil.isEmpty(channel)) {
            if(!InputValidator.isValidValue(channel)){
                Logger.error(1,"ArgsError","Channel can not be '\\n' or \"||\"");
            }else {
                int atPos = channel.indexOf("@");
                if (atPos > 0) {
                    runtime.getSoftConfig().setChannel(channel.substring(0, atPos));
                    UploadManager.getInstance().setChannel(channel.substring(0, atPos));
                } else {
                    runtime.getSoftConfig().setChannel(channel);
                    UploadManager.getInstance().setChannel(channel);
                }
            }
        }
    }



    public void updateProperties(Properties properties) {
        runtime.getSession().mergeProperties(properties);
    }




    public void pauseUploads() {
        runtime.getUploader().pause();
    }

    public void resumeUploads() {
        runtime.getUploader().resume();
    }

    public void flushUploads() {
        runtime.getUploader().flush();
    }



    /**
     * Without start and finish dates, commitDownloadDetail adds only the continue and category
     * pairs.
     */
    public void commitDownload(Date opTime, String aCategory, String aItemId, long aSize, long aTimeConsumer, boolean aIsContinue) {
        commitDownloadDetail(opTime, aCategory, aItemId, aSize, aTimeConsumer, null, null, aIsContinue);
    }



    /**
     * Rejects empty or "-" category and item ids and negative size or time. The download is
     * recorded as 4008 on "Page_Usertrack", with item, size and time as the three args; start and
     * finish pairs are added only when both dates are non-empty.
     */
    public void commitDownloadDetail(Date opTime, String category, String itemId, long size, long timeConsumer, String startDate, String finishDate, boolean isContinue) {
        if (StringUtil.isEmpty(category) || category.equals("-")) {
            Logger.error(1,"Category Name Error", "The download category can not be empty or '-'.");
            return;
        }

        if (StringUtil.isEmpty(itemId) || itemId.equals("-")) {
            Logger.error(1, "Item ID Error", "The download item id can not be empty or '-'.");
            return;
        }
        if (size < 0) {
            Logger.error(1, "Size Format Error", "The size of the download content can not be less than 0.");
            return;
        }
        if (timeConsumer < 0) {
            Logger.error(1,"Time Format Error", "Download time consumption can not be less than 0.");
            return;
        }
        if (StringUtil.isEmpty(startDate) || StringUtil.isEmpty(finishDate)) {
            commitPageEventWithArgs(opTime, "Page_Usertrack", 4008, itemId, size, timeConsumer,
                    "continue=" + isContinue, "category=" + category);
        } else {
            commitPageEventWithArgs(opTime, "Page_Usertrack", 4008, itemId, size, timeConsumer,
                    "start=" + startDate, "finish=" + finishDate, "continue=" + isContinue, "category=" + category);
        }
    }



    /**
     * Sets the system back button as the current control, so the next page enter can record it as
     * the previous control.
     */
    public void goBack() {
            runtime.getSession().setCurrentControl("Page_Usertrack_Button_SystemBack");
    }

    public void commitControlClick(Date opTime,String pageKeyOrPageName, String control, String controlName,boolean isH5) {
        commitControlClickWithArgs(opTime,pageKeyOrPageName, control, controlName,false,(String[]) null);
    }


    /**
     * Event 2101 with arg1 "control-controlName" goes through the control branch of
     * commitEventInternal. An empty controlName gives a trailing "-", which that branch skips.
     */
    public void commitControlClickWithArgs(Date opTime, String pageKeyOrPageName, String control, String controlName,boolean isH5,
            String... kvs) {
        commitPageEventWithArgs(opTime, pageKeyOrPageName, 2101, control + "-" + controlName, null, null, kvs);
    }

    public void commitControlClickOnPage(Date opTime,String control, String controlName,boolean isH5) {
        commitControlClickOnPageWithArgs(opTime,control, controlName,false,(String[]) null);
    }

    /**
     * Without easy trace, the click goes to the session's previous page. With it, an empty
     * previous page, or a current page key without an entry, falls back to the "EasyTrace_" entry
     * of the current page, named by its eName or raw name with the marker prepended. No matching
     * entry logs an error and commits nothing.
     */
    public void commitControlClickOnPageWithArgs(Date opTime,String  control, String controlName, boolean isH5,
            String... kvs) {
        String s = control + "-" + controlName;
        if(TraceSettings.getInstance().isEasyTraceEnabled()){
            String page = runtime.getSession().getPreviousPage();
            String easyTracePage=runtime.getSession().getCurrentPage();
            if (StringUtil.isEmpty(page) || page.equals("-")) {
                PageEntry easyTracePageEntry ;
                synchronized (pageLock) {
                    easyTracePageEntry = pageEntries.get("EasyTrace_"+runtime.getSession().getCurrentPage());
                }
                if(easyTracePageEntry==null) {
                    page=null;
                }else {
                    String eName = H5PageHelper.getEName(easyTracePage);
                    if (!StringUtil.isEmpty(eName)) {
                        page = eName;
                    } else {
                        page = easyTracePage;
                    }
                    page = "_EASY_TRACE_" + page;
                }
            }else{
                PageEntry pageEntry ;
                synchronized (pageLock) {
                    pageEntry = pageEntries.get(runtime.getSession().getCurrentPageKey());
                }
                if (pageEntry == null) {
                    if (!StringUtil.isEmpty(easyTracePage)&& !easyTracePage.equals("-")) {
                        PageEntry easyTracePageEntry ;
                        synchronized (pageLock) {
                            easyTracePageEntry = pageEntries.get("EasyTrace_"+runtime.getSession().getCurrentPage());
                        }
                        if(easyTracePageEntry==null) {
                            page=null;
                        }else {
                            String eName = H5PageHelper.getEName(easyTracePage);
                            if (!StringUtil.isEmpty(eName)) {
                                page = eName;
                            } else {
                                page = easyTracePage;
                            }
                            page = "_EASY_TRACE_" + page;
                        }
                    }
                }
            }

            if(page==null) {
                Logger.error(1, "PageNameUndefinedException", "Please invoke TBS.Adv.enterPageWithPageName or start easytrace mode");
            }else {
                commitPageEventWithArgs(opTime, page, 2101, s, null, null, kvs);
            }
        }
        else {
            commitPageEventWithArgs(opTime, runtime.getSession().getPreviousPage(), 2101, s, null, null, kvs);
        }

    }

    public void commitControlExpose(Date opTime,String pageKeyOrPageName, String control, String controlName,boolean isH5) {
        commitControlExposeWithArgs(opTime,pageKeyOrPageName, control, controlName,false,(String[]) null);
    }

    public void commitControlExposeWithArgs(Date opTime,String pageKeyOrPageName, String control, String controlName,boolean isH5,
            String... kvs) {
        // Event 2103 carries "control-controlName" as arg1 and goes through the same control
        // branch as clicks.
        commitPageEventWithArgs(opTime, pageKeyOrPageName, 2103, control + "-" + controlName, null, null, kvs);
    }

    public void commitControlExposeOnPage(Date opTime,String control, String controlName,boolean isH5) {
        commitControlExposeOnPageWithArgs(opTime,control, controlName,false,(String[]) null);
    }

    public void commitControlExposeOnPageWithArgs(Date opTime,String control, String controlName,boolean isH5,
            String... kvs) {
        String s = control + "-" + controlName;
        commitPageEventWithArgs(opTime, runtime.getSession().getPreviousPage(), 2103, s, null, null, kvs);
    }

    public void commitControlSelect(Date opTime,String pageKeyOrPageName, String control, String controlName, int selectedIndex, boolean isH5) {
        commitControlSelectWithArgs(opTime,pageKeyOrPageName, control, controlName, selectedIndex,false,(String[]) null);
    }



    public void commitControlSelectWithArgs(Date opTime,String pageKeyOrPageName, String control, String controlName, int selectedIndex, boolean isH5,String... kvs) {
        // Event 2102 passes the mask test in commitEventInternal, so arg2 is replaced there by the
        // session's last control; the selected index travels as arg3.
        commitPageEventWithArgs(opTime, pageKeyOrPageName, 2102,
                control+ "-" + controlName, runtime.getSession().getLastControl(), selectedIndex,
                kvs);
    }

    public void commitControlSelectOnPage(Date opTime,String control, String controlName, int selectedIndex,boolean isH5) {
        commitControlSelectOnPageWithArgs(opTime,control, controlName, selectedIndex,false,(String[]) null);
    }

    public void commitControlSelectOnPageWithArgs(Date opTime,String control, String controlName, int selectedIndex, boolean isH5,String... kvs) {
        String s = control + "-" + controlName;
        commitPageEventWithArgs(opTime, runtime.getSession().getPreviousPage(), 2102, s, runtime.getSession().getLastControl(), selectedIndex,
                kvs);
    }

    /**
     * Empty or "-" categories are logged and dropped; otherwise the category becomes arg1 of 4002
     * on "Page_Usertrack". 4003 and 4004 below follow the same pattern.
     */
    public void commitPushArrive(Date opTime,String pushCategoryName) {
        if(StringUtil.isEmpty(pushCategoryName)||pushCategoryName.equals("-")){
            Logger.error(1, "PushArrive", "The pushCategoryName can not be empty or '-'");
            return;
        }
        commitPageEventWithArgs(opTime, "Page_Usertrack", 4002, pushCategoryName, null, null, (String[]) null);
    }

    public void commitPushDisplay(Date opTime,String pushCategoryName) {
        if(StringUtil.isEmpty(pushCategoryName)||pushCategoryName.equals("-")){
            Logger.error(1, "PushDisplay", "The pushCategoryName can not be empty or '-'");
            return;
        }
        commitPageEventWithArgs(opTime, "Page_Usertrack", 4003, pushCategoryName, null, null, (String[]) null);
    }

    public void commitPushView(Date opTime,String pushCategoryName) {
        if(StringUtil.isEmpty(pushCategoryName)||pushCategoryName.equals("-")){
            Logger.error(1, "PushView", "The pushCategoryName can not be empty or '-'");
            return;
        }
        commitPageEventWithArgs(opTime, "Page_Usertrack", 4004, pushCategoryName, null, null, (String[]) null);
    }

    public void commitSearch(Date opTime,String keywordCategory, String keyword) {
        // An empty or "-" keyword is recorded as "Empty". The single-argument URLEncoder.encode
        // uses the platform default charset, unlike encodeProperties, which uses UTF-8.
        commitPageEventWithArgs(opTime, "Page_Usertrack", 4005, keywordCategory,
                URLEncoder.encode((StringUtil.isEmpty(keyword) || keyword.equals("-")) ? "Empty" : keyword), null, (String[]) null);
    }


    /**
     * Goes straight to the uploader and does not pass through commitEventInternal or the trace
     * logger.
     */
    public void commitException(Throwable ex) {
        if (runtime.getUploader() != null) {
            runtime.getUploader().reportException(ex);
        }
    }

    public void commitWeiboShare(Date opTime,String weiboType, String shareContent) {
        if(StringUtil.isEmpty(shareContent)||shareContent.equals("-")){
            Logger.error(1, "WeiboShare", "The shareContent can not be empty or '-'");
            return;
        }
        // The share content is URL-encoded into arg2 and the type goes into arg1 as given; empty
        // or "-" content is logged and dropped.
        commitPageEventWithArgs(opTime, "Page_Usertrack", 5001, weiboType, URLEncoder.encode(shareContent), null, (String[]) null);
    }

    public void commitLogin(Date opTime,String userNick) {
        commitPageEventWithArgs(opTime,"Page_Usertrack", 1006, userNick, null, null, (String[]) null);
    }

    /**
     * Keep keys registered here are resolved to values and appended to a page's enter kvs and to
     * its control events.
     */
    public void setKeepKeys(String pageKey,String... keys) {
        runtime.getSession().addPageKeys(pageKey, keys);
    }

    public void removeKeepKeys(String pageKey, String... keys) {
        runtime.getSession().removePageKeys(pageKey, keys);
    }
    public void setSessionValue(String key, Object value) {
        runtime.getSession().setProperty(key, value);
    }


    public void enableDebug() {
        runtime.getSoftConfig().setDebug(true);
        UploadManager.getInstance().setDebugMode();
    }

    /**
     * Resets the session, clears the recorder history and finishes traffic tracking, each only
     * when present. An exception stops the remaining steps and is printed.
     */
    public void resetSession() {
        Logger.log(2, "Exec", "resetSessionData");
        if (runtime != null) {
            try {
                TrackingSession lSession = runtime.getSession();
                if (lSession != null) {
                    lSession.reset();
                }
                SessionRecorder lCommitHistory = runtime.getSessionRecorder();
                if (lCommitHistory != null) {
                    lCommitHistory.clear();
                }
                NetworkTrafficTracker lTraffic = runtime.getNetworkTrafficTracker();
                if (lTraffic != null) {
                    lTraffic.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one page visit from enter to leave: enter time, the previous page and control, enter
     * kvs, extra properties and an optional alias. An entry with only an alias and no enter time
     * is a placeholder.
     */
    public class PageEntry
    {
        private Date enterTime=null;
        private String prePageName;
        private String preControlName;
        private String[] kvs;
        private Properties properties;
        private String pageAlias=null;
        /**
         * Raw previous page name; prePageName may hold its eName instead, while leavePage hashes
         * this field for _spm.
         */
        private String prePageXpath;

        public PageEntry() {
        }

        public String getPrePageXpath() {
            return prePageXpath;
        }

        public void setPrePageXpath(String prePageXpath) {
            this.prePageXpath = prePageXpath;
        }

        public String getPrePageName() {
            return prePageName;
        }
        public void setPrePageName(String pPrePageName) {
            this.prePageName = pPrePageName;
        }
        public String getPreControlName() {
            return preControlName;
        }
        public void setPreControlName(String pPreControlName) {
            this.preControlName = pPreControlName;
        }

        public String[] getKvs() {
            return kvs;
        }
        public void setKvs(String[] pPreKvs) {
            this.kvs = pPreKvs;
        }
        public Date getEnterTime() {
            return enterTime;
        }
        public void setEnterTime(Date pOptTime) {
            this.enterTime = pOptTime;
        }
        public Properties getProperties() {
            return properties;
        }
        public void setProperties(Properties pKvs) {
            this.properties = pKvs;
        }
        public void setPageAlias(String pPageAlias) {
            this.pageAlias = pPageAlias;
        }
        public String getPageAlias() {
           return this.pageAlias;
        }
    }

    /**
     * The unmatched half of a startEvent/endEvent pair: its timestamp, its properties and whether
     * it came from a start or an end.
     */
    public class EventTimer
    {
        private long timestamp=0L;
        private Properties properties=null;
        /**
         * A new timer reads as begin until setEndState is called.
         */
        private String state="begin"; //begin

        public EventTimer() {
        }

        public void setTimestamp(long pTimestamp) {
            this.timestamp = pTimestamp;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public void setProperties(Properties pProperties) {
            this.properties = pProperties;
        }
        public Properties getProperties() {
            return properties;
        }
        public void setBeginState() {
            this.state = "begin";
        }
        public void setEndState() {
            this.state = "end";
        }
        public boolean isBeginState() {
            return this.state.equals("begin");
        }
    }

    /**
     * The current page counts as H5 when it starts with "http" or the "_o_p_" one-page prefix that
     * enterH5Page and clickH5Control add.
     */
    private boolean isLastPageH5(){
        String curPage= runtime.getSession().getCurrentPage();
        boolean ish5Page=curPage.startsWith("http");
        if(!ish5Page){
            ish5Page=curPage.startsWith("_o_p_");
        }
        return ish5Page;
    }


    /**
     * urlPageName wins when present. Otherwise the URL up to any "?" is used, so "page.html?id=3"
     * gives "page.html", and both empty give "".
     */
    private String getPageName(String urlPageName,String url){
        String pageName="";
        if(urlPageName!=null&&!urlPageName.isEmpty()){
            pageName=urlPageName;
        }else if(!url.isEmpty()){
            int pos=url.indexOf("?");
            if(pos==-1){
                pageName=url;
            }else {
                pageName = url.substring(0, pos);
            }
        }
        return pageName;
    }

    private Properties buildH5Args(JSONObject jsonArgs){
        Properties args=new Properties();
        String url = jsonArgs.optString("url");
        args.setProperty("_h5url",url);
        String spm= UrlHelper.getQueryParam(url,"spm",null);
        if(spm!=null && !spm.isEmpty()){
            spm=spm.substring(4);
            args.setProperty("spm",spm);
        }else{
            args.setProperty("spm","0.0.0.0");
        }

        String scm= UrlHelper.getQueryParam(url,"scm",null);
        if(scm!=null && !scm.isEmpty()){
            scm=scm.substring(4);
            args.setProperty("scm",scm);
        }
        String spmcnt=jsonArgs.optString("spmcnt");
        args.setProperty("_spmcnt",spmcnt);
        String spmpre=jsonArgs.optString("spmpre");
        args.setProperty("_spmpre",spmpre);
        String lzsid=jsonArgs.optString("lzsid");
        args.setProperty("_lzsid",lzsid);
        String eargs=jsonArgs.optString("extendargs");
        args.setProperty("_h5ea",eargs);
        String cna=jsonArgs.optString("cna");
        args.setProperty("_cna",cna);
        args.setProperty("_ish5","1");
        return args;
    }

    /**
     * Returns null for null or empty input. It strips the "_o_p_" prefix before hashing, so
     * "_o_p_home" and "home" give the same string.
     */
    private String hashXPath(String xPath){
        String s=null;
        if(xPath==null || xPath.isEmpty()) {
            return s;
        }
       String tmp=xPath;
        if(tmp!=null && tmp.startsWith("_o_p_")){
            tmp=tmp.substring(5);
        }
        s=String.valueOf(StringUtils.javaHash(tmp));
        return s;
    }


    /**
     * Commits the H5 page view sent from a WebView. The activity's simple class name decides
     * whether it is an H5 container. In a container, the page becomes current and cached, and a
     * 2001 with zero duration is committed; otherwise the activity name becomes current and a 2006
     * is committed. Either way the name carries the easy-trace marker.
     */
    private void enterH5Page(Date opTime,JSONObject jsonArgs,Object webview){
        if (webview instanceof WebView) {
            WebView view=(WebView)webview;
            Activity activity = (Activity) view.getContext();

            String activityName=view.getContext().getClass().getSimpleName();
            boolean isH5=H5PageHelper.isH5Page(activityName);
            Logger.log(1,"h5PageEnter",String.format("ish5(%d)  activityName(%s)",isH5 ?1:0,activityName));


            String xpathHashStr = null;
            String isOnePage=jsonArgs.optString("isonepage");
            String urlPageName=jsonArgs.optString("urlpagename");
            String url=jsonArgs.optString("url");
            String pageName=getPageName(urlPageName,url);
            if (pageName != null && !pageName.isEmpty()) {
                String[] tpkAndArgs=UrlHelper.getTpkArgs(pageName,url,activity);

                // In an H5 container, the previous page comes from the H5 cache that enterPage
                // fills, not from the current page.
                String prePageName = runtime.getSession().getCurrentPage();
                if (isH5) {
                    prePageName = runtime.getSession().getH5PageCache();
                }

                // With no previous page, _spm stays "0-0-0"; otherwise it is the hash of the
                // previous page plus "-0-0", which leavePage will not override.
                String  spmStr="0-0-0";
                if (prePageName != null && !prePageName.isEmpty()) {
                    spmStr=hashXPath(prePageName)+"-0-0";
                }
                String preCtrlName = runtime.getSession().getControlName();
                String preEPageName = H5PageHelper.getEName(prePageName);
                if(preEPageName!=null&&!preEPageName.isEmpty()){
                    prePageName=preEPageName;
                }
                Properties args=buildH5Args(jsonArgs);
                 xpathHashStr = String.valueOf(StringUtils.javaHash(pageName));

                args.setProperty("_xp", xpathHashStr);
                args.setProperty("_spm", spmStr);

                // The view controller and raw xpath are only attached when the config enables
                // xpath tracking.
                if (runtime.getConfig()!=null &&runtime.getConfig().isXPathEnabled()) {
                    args.setProperty("_h5viewcontroller", activityName);
                    args.setProperty("_xPath", pageName);
                }

                // Turns the argument properties into "k=v" strings; the URL's tpk arguments are
                // then merged in, with these properties winning on the same key.
                String[] kvs =mergeKvsIntoProperties(null, args);
                kvs=mergeKvsArrays(kvs,tpkAndArgs);

                String eName=H5PageHelper.getEName(pageName);
                if (isH5) {
                    // The "_o_p_" prefix marks a one-page app, so isLastPageH5 treats such pages
                    // as H5 even without an "http" prefix.
                    if (isOnePage != null && isOnePage.equals("1")) {
                        pageName = String.format("_o_p_%s", pageName);
                    }
                    runtime.getSession().setCurrentPage(pageName);
                    runtime.getSession().setH5PageCache(pageName);
                    if(eName==null||eName.isEmpty()){
                        eName=pageName;
                    }

                    pageName="_EASY_TRACE_" + eName;

                    commitPageEventWithArgs(opTime, pageName, 2001,prePageName,preCtrlName,0, kvs);
                } else {
                    runtime.getSession().setCurrentPage(activityName);

                    if(eName==null||eName.isEmpty()){
                        eName=pageName;
                    }
                    pageName="_EASY_TRACE_" + eName;
                    commitPageEventWithArgs(opTime, pageName, 2006,prePageName,preCtrlName,0, kvs);
                    return;
                }
            }else{
                Logger.error(1,"h5PageEnter","pageName is null,return");
            }
        }else{
            Logger.error(1,"h5UT", "object is not WebView class");
        }
    }

    /**
     * Missing JSON fields become "" under each underscore key, and _ish5 is always "1".
     */
    private Properties buildH5ClickArgs(JSONObject jsonArgs){
        Properties args=new Properties();
        String logkeyargs=jsonArgs.optString("logkeyargs");
        args.setProperty("_lka",logkeyargs);
        String cna=jsonArgs.optString("cna");
        args.setProperty("_cna",cna);
        String extendargs=jsonArgs.optString("extendargs");
        args.setProperty("_h5ea",extendargs);

        args.setProperty("_ish5","1");
        return  args;
    }


    /**
     * Needs both a page name and a logkey; otherwise it only logs. The logkey becomes the session
     * control name and is sent with the "#aplus_logkey#" marker, so commitEventInternal records it
     * without a page prefix. That step also swaps preCtrlName in arg2 for the session's last
     * control.
     */
    private void clickH5Control(Date opTime,JSONObject jsonArgs){
        if(jsonArgs==null){
            return;
        }
        String isOnePage=jsonArgs.optString("isonepage");
        String urlPageName=jsonArgs.optString("urlpagename");
        String url=jsonArgs.optString("url");
        String pageName=getPageName(urlPageName,url);
        if (pageName != null && !pageName.isEmpty()) {
            String logKey=jsonArgs.optString("logkey");
            if(logKey!=null && !logKey.isEmpty()) {

                Properties args=buildH5ClickArgs(jsonArgs);
                String[] kvs=mergeKvsIntoProperties(null, args);
                if (isOnePage != null && isOnePage.equals("1")) {
                    pageName = String.format("_o_p_%s", pageName);
                }
                String eName=H5PageHelper.getEName(pageName);
                if(eName==null||eName.isEmpty()){
                    eName=pageName;
                }
                String preCtrlName = runtime.getSession().getControlName();

                runtime.getSession().setControlName(logKey);
                pageName="_EASY_TRACE_" + eName;
                 logKey = "#aplus_logkey#" + logKey;
                commitPageEventWithArgs(opTime, pageName, 2101, logKey, preCtrlName, null, kvs);
            }else{
                Logger.log(1,"h5CtrlClicked","logkey is null,return");
            }
        }else{
            Logger.log(1,"h5CtrlClicked","pageName is null,return");
        }

    }

    /**
     * Dispatches on the JSON "functype": "2001" enters an H5 page and "2101" records an H5 click.
     * Other values are ignored, and malformed JSON is printed and dropped.
     */
    public void commitH5Event(Date opTime, String jsonStr, Object webview){
        if(StringUtil.isEmpty(jsonStr)){
            Logger.error(1, "h5UT", "jsonStr is empty");
            return;
        }

        JSONObject kvs;
        try {
            kvs=new JSONObject(jsonStr);
            String funcType= kvs.optString("functype");
            if(funcType.equals("2001")){
                enterH5Page(opTime,kvs,webview);
            }else if(funcType.equals("2101")){
                clickH5Control(opTime,kvs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the URL that enterPage reads for the spm pair when a native page follows an H5 page;
     * empty URLs are only logged.
     */
    public void setH5Url(String url){
        if(url!=null &&!url.isEmpty()){
            Logger.log(1,"setH5Url",String.format("url(%s)",url));
            runtime.getSession().setH5Url(url);
        }else{
            Logger.log(1,"setH5Url","url is null,return");
        }
    }


}
