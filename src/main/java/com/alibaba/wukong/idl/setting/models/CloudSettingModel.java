package com.alibaba.wukong.idl.setting.models;

import com.laiwang.idl.FieldId;

/** One setting of one user. The server sets version when it stores it. */
public class CloudSettingModel {

    @FieldId(1)
    public String domainId;

    @FieldId(2)
    public Long openId;

    @FieldId(3)
    public String moduleName;

    @FieldId(4)
    public String key;

    @FieldId(5)
    public String settingValue;

    @FieldId(6)
    public Integer effectScope;

    @FieldId(7)
    public Long version;
}
