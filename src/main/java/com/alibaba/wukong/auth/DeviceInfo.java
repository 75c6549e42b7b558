package com.alibaba.wukong.auth;

/**
 * What is known of the device: the app secret the app gives for the connection's device check,
 * and, for usage records, the device's ids, network access and app version.
 */
public class DeviceInfo {

    private String appSecret;

    private String access = "Unknown";
    private String accessSubType = "Unknown";
    private String imei = "-";
    private String imsi = "-";
    private String deviceId = "-";
    private String binTime = "-";
    private String serialNo = "-";
    private String appVersion = "-";

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getAccessSubType() {
        return accessSubType;
    }

    public void setSubAccess(String accessSubType) {
        this.accessSubType = accessSubType;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getBinTime() {
        return binTime;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /** The device facts SdkFactory reads. */
    void setIds(String imei, String imsi, String deviceId, String binTime, String serialNo, String appVersion) {
        this.imei = imei;
        this.imsi = imsi;
        this.deviceId = deviceId;
        this.binTime = binTime;
        this.serialNo = serialNo;
        this.appVersion = appVersion;
    }
}
