/*
 * Supplies fixed version strings and debug flags through one eagerly created instance; the SDK
 * version and the full version name both equal the short version name.
 */
package com.alibaba.wukong.auth;

public class VersionInfo implements SdkConfig {

	private static VersionInfo instance = new VersionInfo();
	private boolean initialized = false;

	public static VersionInfo getInstance() {
		return instance;
	}

	@Override
	public String getVersionName() {
		return "4.3.14.4";
	}

	@Override
	public String getFullVersion() {
		return "4.3.14.4.426871";
	}

	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public boolean isDebug() {
		return false;
	}

	@Override
	public String getSdkVersion() {
		// Delegates so that the SDK version always matches getVersionName.
		return getVersionName();
	}

	@Override
	public String getFullVersionName() {
		return getVersionName();
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

}
