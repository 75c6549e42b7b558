/*
 * Reports traffic and start-up usage through the runtime's event tracker, and records the network
 * access type on the device info. reportTrafficStats closes the current measurement, sends its
 * totals as event 4007 and resets the counters. reportInitUsage bumps a launch counter in the
 * common config store and reports whether this is the first launch.
 */
package com.alibaba.wukong.auth;

public class TrafficTracker {
	private SdkRuntime appRuntime = null;
	
	public TrafficTracker(SdkRuntime runtime){
		appRuntime = runtime;
	}
	
	/**
	 * The tracker is finished before the counters are read, and reset only after the event is
	 * committed, so each report covers the traffic since the previous reset. The first value is
	 * the sum: with 300 bytes on mobile and 700 on wifi, the event carries "1000", "300" and
	 * "700", plus the four rx/tx pairs.
	 */
	public void reportTrafficStats(String pageName) {
		appRuntime.getNetworkTrafficTracker().finish();
		long mobileTotal = appRuntime.getNetworkTrafficTracker().getMobileTotal();
		long wifiTotal = appRuntime.getNetworkTrafficTracker().getWifiTotal();

		long all = mobileTotal + wifiTotal;
		long mobile_rx = appRuntime.getNetworkTrafficTracker().getMobileRx();
		long mobile_tx = appRuntime.getNetworkTrafficTracker().getMobileTx();
		long wifi_rx = appRuntime.getNetworkTrafficTracker().getWifiRx();
		long wifi_tx = appRuntime.getNetworkTrafficTracker().getWifiTx();
		
		appRuntime.getEventTracker().commitEventWithArgs(pageName,
														4007,
														all + "",
														mobileTotal + "",
														wifiTotal + "", new String[] {
														"mobile_rx=" + mobile_rx,
														"mobile_tx=" + mobile_tx,
														"wifi_rx=" + wifi_rx,
														"wifi_tx=" + wifi_tx });

		buildTrafficLog(pageName, mobile_rx, mobile_tx, wifi_rx, wifi_tx);
		
		appRuntime.getNetworkTrafficTracker().reset();
	}
	
	private void buildTrafficLog(String pageName, long mobile_rx, long mobile_tx, long wifi_rx, long wifi_tx) {
		StringBuilder logSb = new StringBuilder();
		logSb.append("m_rx=").append(mobile_rx).append("&")
			 .append("m_tx=").append(mobile_tx).append("&")
			 .append("w_rx=").append(wifi_rx).append("&")
			 .append("w_tx=").append(wifi_tx);
	}
	
	/**
	 * The stored count is read before it is incremented. A first launch therefore sees 0 and sends
	 * event 1002, while later launches send 1003; a stored 2 is rewritten as "3". Without a common
	 * store the count stays 0, so 1002 is sent each time.
	 */
	public void reportInitUsage() {
		ConfigStore ppc = appRuntime.getConfigManager().getCommonConfig();
		int startCount = 0;
		if (ppc != null) {
			startCount = ppc.getInt("D_START");
			ppc.putString("D_START", Integer.toString(startCount + 1));
			ppc.commit();
		}
		String[] kvs = new String[2];
		kvs[0] = "binTime=".concat(appRuntime.getDeviceInfo().getBinTime());
		kvs[1] = "serialNo=".concat(appRuntime.getDeviceInfo().getSerialNo());
		if (startCount == 0) {
			appRuntime.getEventTracker().commitEventWithArgs("Page_UsertrackInit",1002,  null,null,null, kvs);
		} else {
			appRuntime.getEventTracker().commitEventWithArgs("Page_UsertrackInit",1003,  null,null,null, kvs);
		}
	}
	
	/**
	 * When StringUtil.isEmpty reports a value as empty, "Unknown" is stored instead of it.
	 */
	public void setAccessInfo(String access, String subAccess) {
		if (StringUtil.isEmpty(access)) { // set access
			appRuntime.getDeviceInfo().setAccess("Unknown");
		} else {
			appRuntime.getDeviceInfo().setAccess(access);
		}
		if (StringUtil.isEmpty(subAccess)) { // set sub access
			appRuntime.getDeviceInfo().setSubAccess("Unknown");
		} else {
			appRuntime.getDeviceInfo().setSubAccess(subAccess);
		}
	}
}
