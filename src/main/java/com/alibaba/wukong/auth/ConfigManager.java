/*
 * Creates and hands out ConfigStore instances. The common store is built on the first
 * getCommonConfig call that has a context and a non-empty directory, and is then cached. Each call
 * to one of the static factories with a non-null context builds a new store.
 */
package com.alibaba.wukong.auth;

import android.content.Context;

public class ConfigManager {
	private Context context = null;
	private String resourceId = null;
	private String configDir = null;
	private ConfigStore commonConfig = null;
	private ConfigStore spareConfig1 = null;
	private ConfigStore spareConfig2 = null;
	private ConfigStore spareConfig3 = null;
	private ConfigStore spareConfig4 = null;

	public ConfigManager(Context context, String id, String configDir) {
		super();
		this.context = context;
		this.resourceId = id;
		this.configDir = configDir;
	}

	public static ConfigStore createAlvin2Config(Context aContext) {
		ConfigStore lConfig = null;
		if (aContext != null) {
			lConfig = new ConfigStore(aContext, ConfigConstants.CONFIG_DIR, "Alvin2", false, true);
		}
		return lConfig;
	}
	
	public static ConfigStore createAlvin3Config(Context aContext) {
		ConfigStore lConfig = null;
		if (aContext != null) {
			lConfig = new ConfigStore(aContext, ConfigConstants.CONFIG_DIR, "Alvin3", false, true);
		}
		return lConfig;
	}

	/**
	 * Returns the cached store if there is one. Otherwise it names the store "UTCommon_" plus the
	 * resource id (id "42" gives "UTCommon_42"), or plain "UTCommon" when there is no id. Without
	 * a context or directory it returns null and caches nothing, so a later call tries again.
	 */
	public ConfigStore getCommonConfig() {
		ConfigStore pcTmp = null;
		if (commonConfig != null) {
			pcTmp = commonConfig;
		}
		if (pcTmp == null) {
			if (context != null && !StringUtil.isEmpty(configDir)) {
				if (!StringUtil.isEmpty(resourceId)) {
					pcTmp = new ConfigStore(context, configDir, "UTCommon_" + resourceId, false, false);
				} else {
					pcTmp = new ConfigStore(context, configDir, "UTCommon", false, false);
				}
				commonConfig = pcTmp;
			}
		}
		return pcTmp;
	}
}
