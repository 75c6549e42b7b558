package com.alibaba.wukong.auth;

import android.app.Activity;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * URL parameters for page records.
 */
public class UrlHelper {

    /** "name=value" of the URL's query parameter, or def when it has none. */
    public static String getQueryParam(String url, String name, String def) {
        if (StringUtil.isEmpty(url)) {
            return def;
        }
        String value = Uri.parse(url).getQueryParameter(name);
        return value == null ? def : name + "=" + value;
    }

    /**
     * The trace configuration's tpk flags as "kname=value": a "url" flag takes the URL's query
     * parameter named by its kvalue, any other its kvalue itself.
     */
    public static String[] getTpkArgs(String page, String url, Activity activity) {
        SdkRuntime runtime = kb.sRuntime;
        if (runtime == null) {
            return null;
        }
        List<String> args = new ArrayList<String>();
        for (TpkFlag flag : runtime.getConfig().getTraceConfigCache().getTpkFlags()) {
            String value = !"url".equals(flag.getType()) ? flag.getKvalue()
                    : StringUtil.isEmpty(url) ? null : Uri.parse(url).getQueryParameter(flag.getKvalue());
            if (value != null) {
                args.add(flag.getKname() + "=" + value);
            }
        }
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }
}
