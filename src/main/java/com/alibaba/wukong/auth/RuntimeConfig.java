/*
 * Holds one tracking runtime's mutable state and settings in plain fields: lifecycle flags, the
 * connectivity receiver that ModuleLoader registers, the server endpoints, the session timeout,
 * the first-page flag and the trace configuration cache. ModuleLoader stores its receiver here and
 * then marks it running, and TraceListener fills the cache that getTraceConfigCache hands out. The
 * endpoints start on one default server prefix that setServer can swap for another host while
 * keeping each path.
 */
package com.alibaba.wukong.auth;

import com.taobao.statistic.librarys.connection.ConnectionChangeReceiver;

public class RuntimeConfig {

    private int uid = 0;
    private boolean active = false;
    private boolean receiverRunning = false;
    private boolean started = false;
    
    private ConnectionChangeReceiver connectionReceiver = null;
    private boolean paused = false;
    private boolean stopped = false;
    
    private boolean autoStart = true;
    private String privateConfigDir = "";
    private boolean switchBackground = false;
    private String resourceId = "";
    private boolean enabled = true;
    private boolean crashed = false;
    private boolean flagged = false;
    private boolean debug = false;
    
    /**
     * All four endpoints begin with the same default prefix; setServer depends on that prefix
     * being present.
     */
    private String uploadUrl = "http://analytics.example/rest/ur";
    
    private String configUrl = "http://analytics.example/rest/gc";
    private String traceConfigUrl = "http://analytics.example/rest/tgc";
    private String errorUrl = "http://analytics.example/rest/er";
    
    private boolean paused2 = false;
    
    private boolean optedOut = false;
    
    private String cacheName = "";
    	
    private int sessionTimeout = 30;

    /** True until the first page of a start (or after going to the background) is entered. */
    private boolean firstPage = true;
    private boolean xPathEnabled = false;

    /**
     * Created once with the config, so TraceListener, which fills it, and the code that reads it
     * share the same instance.
     */
    private TraceConfigCache traceConfigCache = new TraceConfigCache();
    private boolean reportEnabled = true;
    private boolean verbose = false;
    private boolean uploadEnabled = true;

    public int getSessionTimeout() {
        return sessionTimeout;
    }
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
    public boolean isActive() {
        return active;
    }
    public boolean isReceiverRunning() {
        return receiverRunning;
    }
    /**
     * ModuleLoader sets this to true right after it registers the receiver.
     */
    public void setReceiverRunning(boolean bRunning) {
        receiverRunning = bRunning;
    }
    public ConnectionChangeReceiver getConnectionReceiver() {
    
        return connectionReceiver;
    }
    /**
     * ModuleLoader stores the receiver here before registering it.
     */
    public void setConnectionReceiver(ConnectionChangeReceiver aConnectionReceiver) {
        connectionReceiver = aConnectionReceiver;
    }
    public void setUid(int uid) {
        this.uid = uid;
    }
    public void markStarted() {
    
        started = true;
    }
    public String getPrivateConfigDir() {
        return privateConfigDir;
    }
    public void setPrivateConfigDir(String privateConfigDir) {
        this.privateConfigDir = privateConfigDir;
    }
    public boolean isSwitchBackground() {
        return switchBackground;
    }
    public void setSwitchBackground(boolean switchBackground) {
        this.switchBackground = switchBackground;
    }
    public void setResourceId(String resourceId) {
    
        this.resourceId = resourceId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCrashed() {
        return crashed;
    }

    public void setCrashed(boolean crashed) {
        this.crashed = crashed;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getTraceConfigUrl() {
        return traceConfigUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public boolean isOptedOut() {
        return optedOut;
    }

    public TraceConfigCache getTraceConfigCache() {
        return traceConfigCache;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    /** Points the upload, error and configuration URLs at another server, e.g. "http://host:port". */
    public void setServer(String base) {
        // String.replace swaps every occurrence of the default prefix and keeps the path, so
        // "/rest/ur" stays on the new base; once moved, the URLs no longer contain the prefix, so
        // a second call changes nothing.
        uploadUrl = uploadUrl.replace("http://analytics.example", base);
        configUrl = configUrl.replace("http://analytics.example", base);
        traceConfigUrl = traceConfigUrl.replace("http://analytics.example", base);
        errorUrl = errorUrl.replace("http://analytics.example", base);
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    /**
     * Read through isFirstPage to tell whether the page being entered is the first of a start.
     */
    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    public boolean isXPathEnabled() {
        return xPathEnabled;
    }
}
