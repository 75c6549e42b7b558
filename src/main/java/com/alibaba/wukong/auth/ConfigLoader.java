/*
 * Loads per-event sampling rules from a JSON configuration and pushes them into SamplingManager.
 * At start, ConfigInitTask applies the copy cached in the default SharedPreferences. It then
 * retries every 200 ms until a global app key can be read by reflection. Once it can, it
 * initialises ConfigContainer for the config name and registers ConfigReceiver for that config's
 * broadcast. Each broadcast fetches the current config, applies it and caches it under
 * MOTU_APPMONITOR_CONFIG, so the next launch starts from the latest rules.
 */
package com.alibaba.wukong.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.taobao.wswitch.business.ConfigContainer;

import java.lang.reflect.Method;

class ConfigLoader {
    static void loadAndSchedule(final Context ctx, Handler handler) {
        // The task's constructor runs right here on the calling thread and applies the cached
        // config at once; only the first reflective attempt waits 200 ms.
        handler.postDelayed(new ConfigInitTask(handler, ctx), 200);
    }

    static void loadConfig(Context ctx) {
        String config = (String) ConfigContainer.getInstance()
                .getConfig(AppMonitorBootstrap.CONFIG_NAME, AppMonitorBootstrap.CONFIG_KEY, null);

        // The config is applied before it is cached. A null config leaves SamplingManager
        // unchanged but is still written, and putString with null removes the cached key.
        applyConfig(ctx, config);
        SharedPreferences.Editor edit = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        edit.putString("MOTU_APPMONITOR_CONFIG", config);
        edit.apply();
    }

    /**
     * Expected shape: an object keyed by each EventType's toString, each holding a "samplings"
     * array of [module, page, value] triples. Example: ["APP_MONITOR_DEFAULT", x, 500] sets the
     * type-wide default to 500, ["login", "APP_MONITOR_DEFAULT", 300] sets module login's default,
     * and ["login", "home", 100] sets only that page. Triples of any other length are skipped.
     */
    static void applyConfig(Context ctx, String config) {

        if (StringUtil.isNotEmpty(config)) {
            JsonObject configObj = JsonCodec.parseJsonObject(config);
            for (EventType monitor : EventType.getAllTypes()) {
                JsonObject monitorConfig = configObj.getJsonObject(monitor.toString());
                if (monitorConfig != null) {
                    JsonArray sampling = monitorConfig.getJsonArray("samplings");
                    int size = sampling.size();
                    for (int i = 0; i < size; i++) {
                        JsonArray samplingItem = sampling.getJsonArray(i);
                        if (samplingItem.size() == 3) {
                            String moduleName = samplingItem.getString(0);
                            String pageName = samplingItem.getString(1);
                            int value = samplingItem.getIntValue(2);

                            // The module marker is tested first, so a triple with a default module
                            // sets the type default whatever its page field holds.
                            if (moduleName.equals("APP_MONITOR_DEFAULT")) {
                                SamplingManager.setDefaultSampling(monitor, value);
                            } else if (pageName.equals("APP_MONITOR_DEFAULT")) {
                                SamplingManager.setSampling(monitor, moduleName, value);
                            } else {
                                SamplingManager.setSampling(monitor, moduleName, pageName, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * sdkInstance and getAppKeyMethod cache the reflective lookup, so later retries skip class
     * resolution once it has succeeded.
     */
    static class ConfigInitTask implements Runnable {
        private Handler handler;
        private Context context;
        private Object sdkInstance;
        private Method getAppKeyMethod;

        public ConfigInitTask(Handler handler, Context ctx) {
            this.handler = handler;
            this.context = ctx;

            String config = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("MOTU_APPMONITOR_CONFIG", null);
            applyConfig(ctx, config);
        }

        @Override
        public void run() {
            try {
                String config = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("MOTU_APPMONITOR_CONFIG", null);
                // The cached config is applied again on every run, including each retry.
                applyConfig(context, config);

                if (sdkInstance == null || getAppKeyMethod == null) {
                    Class<?> sdk = Class.forName("mtopsdk.mtop.global.SDKConfig");
                    Method getInstance = sdk.getMethod("getInstance");
                    getAppKeyMethod = sdk.getMethod("getGlobalAppKey");
                    sdkInstance = getInstance.invoke(sdk);
                }

                String appKey = (String) getAppKeyMethod.invoke(sdkInstance);
                // A null app key is taken to mean the key is not available yet. The task reposts
                // itself instead of initialising ConfigContainer.
                if (appKey != null) {
                    String[] names = { AppMonitorBootstrap.CONFIG_NAME };
                    ConfigContainer.getInstance().init(null, null, null, context, true, names);
                    ConfigContainer.getInstance().addIntentActionNameMapping(names);
                    String intentActionName = ConfigContainer.getInstance().getIntentActionName(AppMonitorBootstrap.CONFIG_NAME);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(intentActionName);
                    // After the receiver is registered the task no longer reposts itself, so the
                    // retry loop ends here.
                    context.registerReceiver(new ConfigReceiver(), filter);
                } else {
                    if (handler != null) {
                        handler.postDelayed(this, 200);
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    static class ConfigReceiver extends BroadcastReceiver {

        /**
         * Private, so receivers are only created by ConfigInitTask.
         */
        private ConfigReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                // Each matching broadcast reloads, applies and caches the config. Errors go to
                // ErrorReporter instead of escaping onReceive.
                ConfigLoader.loadConfig(context);
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }
        }

    }
}
