/*
 * Describes the hot patch update query as a data object: a fixed API name, version and flags, plus
 * the device, app and network fields that the updater fills through setters before it builds the
 * request. The setters are the only members shown that write these fields, and nothing here reads
 * them back.
 */
package com.alibaba.wukong.auth;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class HotPatchRequest implements IMTOPDataObject {

    public String apiName = "mtop.taobao.client.getHotPatchUpdate";
    public String VERSION = "2.0";
    public boolean needEcode = false;
    public boolean needSession = false;

    /**
     * Default group, replaced whenever setGroup is called.
     */
    public String group = "taobao_plugin";
    public String mainVersion;

    public String apiLevel;
    private String patchVersion;
    public String brand;
    private String model;

    private String netStatus;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setNetStatus(String netStatus) {
        this.netStatus = netStatus;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }
}
