package com.alibaba.wukong.auth;

/**
 * Reports an error of the tracking runtime itself: logged, and sent with the runtime's error
 * reports when it runs.
 */
public class ErrorReporter {

    public static void report(Throwable error) {
        Logger.error(1, "ErrorReporter", String.valueOf(error));
        SdkRuntime runtime = kb.sRuntime;
        if (runtime != null && runtime.getUploader() != null) {
            runtime.getUploader().reportException(error);
        }
    }
}
