package com.alibaba.wukong.idl.push.models;

import com.laiwang.idl.FieldId;

import java.util.List;

/** The body of a "biz/n" push. */
public class NoticeListModel {

    @FieldId(1)
    public List<NoticeModel> noticeModels;
}
