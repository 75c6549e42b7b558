/*
 * Holds the SDK's soft settings: debug, test and upload switches plus app key, secret, channel and
 * version strings that start as "-". Debug mode is the OR of an explicit flag and a test flag
 * fixed once from the package name.
 */
package com.alibaba.wukong.auth;

public class SoftConfig extends BaseComponent {
    private boolean debugEnabled = false;
    private boolean initialized = false;
    private boolean enabled = true;
    private boolean testEnvironment = false;

    private String appKey = "-";
    private String appSecret = "-";
    private String channel = "-";
    private String version = "-";

    private boolean useSecuritySdk = false;
    private boolean uploadDisabled = false;
    private SecurityManager securityManager = null;

    /**
     * Logger starts with debug and verbose off. One fixed test package name turns verbose and test
     * mode on, and nothing here clears testEnvironment afterwards.
     */
    public SoftConfig(SdkRuntime appRuntime) {
        super(appRuntime);
        Logger.setDebug(false);
        Logger.setVerbose(false);
        String packageName = runtime.getContext().getPackageName();
        if (!StringUtil.isEmpty(packageName)) {
            if (packageName.equals("com.taobao.statistic.test")) {
                Logger.setVerbose(true);
                this.testEnvironment = true;
            }
        }
    }

    /**
     * True after setDebug(true) or when the package matched the test name. isDebugSet reports only
     * the former.
     */
    public boolean isDebugMode() {
        return this.debugEnabled || this.testEnvironment;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isDebugSet() {
        return this.debugEnabled;
    }

    /**
     * Keeps the Logger's debug switch in step with the stored flag.
     */
    public void setDebug(boolean isDebug) {
        debugEnabled = isDebug;
        Logger.setDebug(isDebug);
    }

    public String getVersion() {
        return this.version;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setAppKey(String appkey) {
        this.appKey = appkey;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public boolean isTestMode() {
        return this.testEnvironment;
    }

    public void setUseSecuritySdk(boolean useSecuritySDK) {
        useSecuritySdk = useSecuritySDK;
    }

    public void setUploadDisabled(boolean disabled) {
        uploadDisabled = disabled;
    }

    public boolean isUploadDisabled() {
        return uploadDisabled;
    }

}
