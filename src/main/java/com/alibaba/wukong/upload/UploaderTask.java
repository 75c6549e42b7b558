package com.alibaba.wukong.upload;

import android.text.TextUtils;

import com.laiwang.protocol.upload.UploaderExtra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload of one request: the uploader's state (from which a breakpoint is saved and resumed)
 * and the observers told of it.
 */
abstract class UploaderTask {

    protected final String mRequestID;
    protected final UploaderExtra mInfo;

    UploaderTask(String requestID, UploaderExtra info) {
        mRequestID = requestID;
        mInfo = info;
    }

    public abstract void start();

    public abstract void addObserver(UploadObserver observer);

    public abstract void removeObserver(UploadObserver observer);

    /** True when the state names a file and a server upload it can resume. */
    boolean isUploaderExtraValid(UploaderExtra info) {
        return info != null && !TextUtils.isEmpty(info.getFilePath()) && !TextUtils.isEmpty(info.getUploadId());
    }

    /** The breakpoint text of an uploader state. */
    String extra2String(UploaderExtra info) {
        try {
            return new JSONObject().put("path", info.getFilePath()).put("mime", info.getMimeType())
                    .put("token", info.getToken()).put("mediaId", info.isMediaId()).put("hd", info.isHd())
                    .put("upload", info.getUploadId()).put("offset", info.getOffset()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uploader state of a breakpoint text; null when the text is none. */
    static UploaderExtra string2Extra(String status) {
        try {
            JSONObject o = new JSONObject(status);
            UploaderExtra info = new UploaderExtra();
            info.setFilePath(o.getString("path"));
            info.setMimeType(o.optString("mime", null));
            info.setToken(o.optString("token", null));
            info.setMediaId(o.optBoolean("mediaId"));
            info.setHd(o.optBoolean("hd"));
            info.setUploadId(o.optString("upload", null));
            info.setOffset(o.optLong("offset"));
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
