/*
 * Ignores the answer text and re-reads the trace channel's full current configuration, walking the
 * "content" of each entry in it. Each page is stored in the shared cache under its "x", and its
 * "tpk" flags are added to the cache as a whole, not to the page. Nothing here removes entries or
 * clears the disable flag, so each answer only adds to or sets what earlier answers left.
 */
package com.alibaba.wukong.auth;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Fills the runtime's trace configuration cache from the trace channel's configuration after each
 * answer: each page (by its "x") with its name "e", "h5" flag, "kvs" and "tpk" flags, or
 * "disable".
 */
public class TraceListener implements ConfigListener {

    private final SdkRuntime mRuntime;

    public TraceListener(SdkRuntime runtime) {
        mRuntime = runtime;
    }

    @Override
    public void onResponse(String response) {
        // The configuration comes from the channel, not from the response parameter.
        JSONObject config = mRuntime.getTraceChannel().getConfiguration();
        TraceConfigCache cache = mRuntime.getConfig().getTraceConfigCache();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            JSONObject biz = config.optJSONObject(keys.next());
            // Entries that are not objects, or that have no content, yield null and are skipped.
            Object content = biz == null ? null : biz.opt("content");
            // A "disable" entry sets the flag, but the other entries are still processed.
            if ("disable".equals(content)) {
                cache.setDisableTraceConfig(true);
            } else if (content instanceof JSONArray) {
                JSONArray pages = (JSONArray) content;
                for (int i = 0; i < pages.length(); i++) {
                    addPage(cache, pages.optJSONObject(i));
                }
            }
        }
    }

    private static void addPage(TraceConfigCache cache, JSONObject page) {
        // A page without "x" is skipped, since "x" is its key in the cache.
        if (page == null || !page.has("x")) {
            return;
        }
        TraceConfig config = new TraceConfig("page");
        config.setXpath(page.optString("x"));
        // With a null default, a missing "e" gives null, while a missing value read by
        // optString("x") would give "".
        config.setEname(page.optString("e", null));
        config.setH5(page.optBoolean("h5"));
        config.setCollect(true);
        JSONObject kvs = page.optJSONObject("kvs");
        // When "kvs" is absent the iterator is null and the loop ends at once.
        for (Iterator<String> keys = kvs == null ? null : kvs.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            config.putKv(key, kvs.opt(key));
        }
        cache.putTraceConfig(page.optString("x"), config);
        JSONArray tpks = page.optJSONArray("tpk");
        for (int i = 0; tpks != null && i < tpks.length(); i++) {
            JSONObject t = tpks.optJSONObject(i);
            TpkFlag flag = new TpkFlag();
            // A missing key in a tpk entry is read as "".
            flag.setKname(t.optString("kname"));
            flag.setType(t.optString("type"));
            flag.setKvalue(t.optString("kvalue"));
            cache.addTpkFlag(flag);
        }
    }
}
