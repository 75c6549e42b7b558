/*
 * Turns each pushed notice list into a list of CustomData entries, copying type and content, and
 * passes that list to CustomPushDispatcher.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.push.models.NoticeListModel;
import com.alibaba.wukong.idl.push.models.NoticeModel;
import com.alibaba.wukong.push.CustomData;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;

/**
 * 接收推送的通知列表，转换后分发
 */
public class NoticePushHandler extends ReceiverMessageHandler {

    NoticePushHandler() {
        // onReceived casts every payload to NoticeListModel, so a payload of another type throws
        // ClassCastException.
        super("biz/n", NoticeListModel.class);
    }

    @Override
    public void onReceived(Object message, AckCallback ack) {
        handleNoticeList((NoticeListModel) message, ack);
    }

    public void handleNoticeList(NoticeListModel noticeList, AckCallback ack) {
        Log.v("CustomPushHandler", "receive NoticeListModel");
        if (noticeList == null || noticeList.noticeModels == null) {
            Log.w("CustomPushHandler", "received model is invalid");
            return;
        }

        // A null list or null notice array returns before any ack. Otherwise the ack is sent
        // before conversion, so it goes out even if dispatch fails, and an empty array still
        // dispatches an empty list.
        AckUtils.ackSuccess(ack);

        ArrayList<CustomData> dataList = new ArrayList<CustomData>();
        for (NoticeModel model : noticeList.noticeModels) {
            CustomData data = new CustomData();
            data.type = model.type;
            data.content = model.content;
            dataList.add(data);
        }


        CustomPushDispatcher.dispatch(dataList);
    }
}
