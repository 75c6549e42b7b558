package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.MessageContent;

/**
 * The content of a message: text, or a media file (on this device until it is uploaded, then at
 * its url).
 */
public class MessageContentImpl implements MessageContent {

    private static final long serialVersionUID = 1L;

    final int mType;
    final String mText;
    String mUrl;
    final String mLocalPath;

    MessageContentImpl(int type, String text, String url, String localPath) {
        mType = type;
        mText = text;
        mUrl = url;
        mLocalPath = localPath;
    }

    @Override
    public int type() {
        return mType;
    }

    @Override
    public String text() {
        return mText;
    }

    @Override
    public String url() {
        return mUrl;
    }

    @Override
    public String localPath() {
        return mLocalPath;
    }
}
