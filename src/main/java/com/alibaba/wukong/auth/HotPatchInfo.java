/*
 * Holds a parsed hot patch answer: a support flag as text and the offered update details, exposed
 * through getters only.
 */
package com.alibaba.wukong.auth;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class HotPatchInfo implements IMTOPDataObject {

    private String support;
    private HotPatchUpdateInfo updateInfo;

    public String getSupport() {
        return support;
    }

    public HotPatchUpdateInfo getUpdateInfo() {
        return updateInfo;
    }
}
