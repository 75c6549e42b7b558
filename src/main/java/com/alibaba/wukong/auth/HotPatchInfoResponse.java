/*
 * Wraps a response whose data field carries the hot patch information.
 */
package com.alibaba.wukong.auth;

import mtopsdk.mtop.domain.BaseOutDo;

public class HotPatchInfoResponse extends BaseOutDo {

    private HotPatchInfo data;

    public HotPatchInfo getData() {
        return data;
    }
}
