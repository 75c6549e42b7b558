package com.alibaba.wukong.idl.setting.models;

import com.laiwang.idl.FieldId;

import java.util.List;

/** The body of a "setting" push: changed settings and the user's settings version. */
public class CloudSettingPushModel {

    @FieldId(1)
    public Long latestVersion;

    @FieldId(2)
    public List<CloudSettingModel> cloudSettings;
}
