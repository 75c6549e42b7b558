/*
 * Hands each network access change to the runtime's traffic tracker on a new thread, so the
 * callback returns at once. Response text is ignored.
 */
package com.alibaba.wukong.auth;

import android.content.Context;

public class NetworkAccessHandler extends BaseComponent implements ConfigListener, NetworkAccessListener {

	public NetworkAccessHandler(SdkRuntime appRuntime) {
		super(appRuntime);
	}

	@Override
    public void onResponse(String responseText) {
    }

    @Override
	public void onAccessChanged(Context context, String access, String access_subType) {
		final String lAccess = access;
		final String lAccessSubType = access_subType;
		Thread lThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The runtime or its tracker may be null, and any failure is swallowed so the
					// thread simply ends.
					if (NetworkAccessHandler.this.runtime != null &&
							NetworkAccessHandler.this.runtime.getTrafficTracker() != null) {
						NetworkAccessHandler.this.runtime.getTrafficTracker().setAccessInfo(lAccess, lAccessSubType);
					}
				} catch (Exception e) {
				}
			}
		});
		lThread.start();
	}
}
