/*
 * Queries the server for a hot patch of one group and hands the answer to a listener. A single
 * shared instance keeps the ttid, the result listener and the last application, so setTtid and
 * setResultListener must run before requestUpdate for their values to apply. requestUpdate builds
 * a HotPatchRequest from device and network data, sends it as a GET and waits for the response. It
 * parses the response into HotPatchInfoResponse, then calls notifyToDownload or queryNextGroup
 * depending on the content. Error responses are only logged.
 */
package com.alibaba.wukong.auth;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import mtopsdk.mtop.cache.CacheResponseSplitListener;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;
import mtopsdk.mtop.util.MtopConvert;

public class HotPatchUpdater implements CacheResponseSplitListener, MtopCallback.MtopCacheListener, MtopCallback.MtopFinishListener,
        MtopCallback.MtopHeaderListener, MtopCallback.MtopProgressListener {

    private static HotPatchUpdater instance = null;
    private String mTtid;
    private HotPatchQueryListener resultListener;
    private Application application;

    private HotPatchUpdater() {

    }

    /**
     * Creates the instance on first use; synchronized so that concurrent first calls share one
     * object.
     */
    public synchronized static HotPatchUpdater getInstance() {
        if (instance == null) {
            instance = new HotPatchUpdater();
        }
        return instance;
    }

    public void requestUpdate(Application application, String mainVersion, String version, String group) {
        this.application = application;
        HotPatchRequest hotPatchRequest = new HotPatchRequest();
        hotPatchRequest.setMainVersion(mainVersion);
        hotPatchRequest.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
        hotPatchRequest.setPatchVersion(version);
        hotPatchRequest.setGroup(group);

        hotPatchRequest.setBrand(Build.MANUFACTURER);
        hotPatchRequest.setModel(Build.MODEL);
        // Only a connected Wi-Fi network yields "10"; any other state, including a missing
        // connectivity service, yields "1".
        String netStatus = TextUtils.equals("wifi", getNetworkType(application)) ? "10" : "1";
        hotPatchRequest.setNetStatus(netStatus);

        MtopBuilder mtopBuilder;
        // Without a ttid the default Mtop instance is used with the fixed fallback value;
        // otherwise the ttid selects both the instance and the build argument.
        if (TextUtils.isEmpty(mTtid)) {
            mtopBuilder = Mtop.instance(application).build(hotPatchRequest, "600000");
        } else {
            mtopBuilder = Mtop.instance(application, mTtid).build(hotPatchRequest, mTtid);
        }
        mtopBuilder.reqMethod(MethodEnum.GET);

        // The response is read right after this call, so the calling thread waits for the network
        // round trip.
        MtopResponse response = mtopBuilder.syncRequest();
        if (response.isApiSuccess()) {
            Log.d("hotPatch", "response result = " + response.isApiSuccess());
            BaseOutDo baseOutDo = MtopConvert.jsonToOutputDO(response.getBytedata(), HotPatchInfoResponse.class);
            if (baseOutDo == null) {
                Log.d("hotPatch", "outputDo == null");
            } else {
                HotPatchInfoResponse hotPatchInfoResponse = (HotPatchInfoResponse) baseOutDo;
                HotPatchInfo hotPatchInfo = hotPatchInfoResponse.getData();
                if (hotPatchInfo == null) {
                    Log.d("hotPatch", "result == null");
                } else {
                    // Any value other than exactly "true", including null, counts as unsupported
                    // and is reported as no update for this group.
                    boolean support = "true".equals(hotPatchInfo.getSupport()) ? true : false;
                    if (!support) {
                        if (resultListener != null) {
                            Log.d("hotPatch", "notifyToDownload support");
                            resultListener.notifyToDownload(group, false, null);
                        }
                    } else {
                        HotPatchUpdateInfo updateInfo = hotPatchInfo.getUpdateInfo();
                        // A supported group with no update info is not a download case, so the
                        // listener is asked to go on with the next group.
                        if (updateInfo == null) {
                            Log.d("hotPatch", "updateList == null");
                            if (resultListener != null) {
                                Log.d("hotPatch", "notifyToDownload good");
                                resultListener.queryNextGroup(group);
                            }
                        } else {
                            String url = updateInfo.getUrl();
                            int size = 0;
                            // A missing size stays 0; a non-numeric size such as "12k" throws
                            // NumberFormatException out of this method.
                            if (!TextUtils.isEmpty(updateInfo.getSize())) {
                                size = Integer.parseInt(updateInfo.getSize());
                            }
                            // An empty url or a size of 0 or less ends the call with a log entry
                            // only, so the listener gets no callback at all for this group.
                            if (TextUtils.isEmpty(url) || size <= 0) {
                                Log.d("hotPatch", "empty url");
                            } else {
                                Log.d("hotPatch", "queryResultListener = "
                                        + String.valueOf(resultListener != null ? resultListener.getClass() : null));
                                if (resultListener != null) {
                                    Log.d("hotPatch", "notifyToDownload good");
                                    resultListener.notifyToDownload(group, true, updateInfo);
                                }
                            }
                        }
                    }
                }
            }
        } else if (response.isSessionInvalid()) {
            // Failure responses reach no listener; the branches only tell them apart in the log.
            Log.d("hotPatch", "isSessionInvalid");
        } else if (response.isSystemError() || response.isNetworkError() || response.isExpiredRequest()
                || response.is41XResult() || response.isApiLockedResult() || response.isMtopSdkError()) {
            Log.d("hotPatch", "response result =  wrong known");
        } else {
            Log.d("hotPatch", "response result =  wrong");
        }
    }

    public void setTtid(String value) {
        mTtid = value;
    }

    public void setResultListener(HotPatchQueryListener value) {
        this.resultListener = value;
    }


    /**
     * Reports "wifi" only when the Wi-Fi network info exists and is CONNECTED; a missing
     * ConnectivityManager or any other state gives "none".
     */
    private String getNetworkType(Context aContext) {
        String type = "none";

        ConnectivityManager mgr = (ConnectivityManager)aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (mgr == null) {
            return "none";
        }

        NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            NetworkInfo.State state = wifi.getState();
            if (NetworkInfo.State.CONNECTED == state) {
                type = "wifi";
                return type;
            }
        }
        return type;
    }
}
