package com.alibaba.wukong.auth;

/**
 * H5 (web) pages, and the names the trace configuration gives pages.
 */
public class H5PageHelper {

    /** The URL of the H5 page shown last. */
    public static String cachedUrl;

    public static boolean isH5Page(String pageName) {
        return pageName != null && (pageName.startsWith("http://") || pageName.startsWith("https://"));
    }

    /** The name the trace configuration gives the page (by its xpath); null when none. */
    public static String getEName(String pageName) {
        SdkRuntime runtime = kb.sRuntime;
        if (runtime == null || pageName == null) {
            return null;
        }
        TraceConfig config = runtime.getConfig().getTraceConfigCache().getTraceConfig(pageName);
        return config == null ? null : config.getEname();
    }
}
