/*
 * Holds one offered patch's url, md5, sign, size and version as strings filled from the response,
 * and supports shallow copying.
 */
package com.alibaba.wukong.auth;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class HotPatchUpdateInfo implements Cloneable, IMTOPDataObject {

    private String url;
    private String md5;
    private String sign;
    private String size;
    private String version;

    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getSign() {
        return sign;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Uses Object.clone through Cloneable, so the copy shares the same String fields; if the
     * exception is caught it returns null, which clone() passes on instead of throwing.
     */
    public HotPatchUpdateInfo copy() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        if (clone != null && clone instanceof HotPatchUpdateInfo) {
            return (HotPatchUpdateInfo) clone;
        }
        return null;
    }
}
