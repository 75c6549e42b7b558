/*
 * Writes trace records into the shared log store and echoes parsed log lines to the logger.
 * recordEvent gathers device, page, event, arguments, SDK version and session values into a field
 * map and adds it to LogSender's store. handleMessage turns a log string into a short
 * "||"-separated line. The constructor registers the instance as a plugin with AnalyticsManager,
 * and getMessageIds limits it to message id 4.
 */
package com.alibaba.wukong.auth;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TraceLogger extends MessagePluginBase {

	private SdkRuntime runtime = null;
	private SdkConfig sdkConfig = null;
	
	public TraceLogger(SdkRuntime appRuntime) {
		this.runtime = appRuntime;
		AnalyticsManager.getInstance().registerPlugin(this, false);
	}
	
	/**
	 * Joins the non-empty kvs with commas and appends "dep=<index>". With index 3,
	 * {"a=1","","b=2"} gives "a=1,b=2,dep=3". All-empty entries or null kvs give "dep=3". An empty
	 * array gives null, so ARGS is left out.
	 */
	private String buildArgs(long index, String... kvs){
		String s = null;
		if(kvs != null && kvs.length == 0){
			s = null;
		}else{
			boolean lFlag = false;
			StringBuffer lSB = new StringBuffer();
			if(kvs != null && kvs.length > 0){
				for(int i = 0; i < kvs.length; i++){
					if(!StringUtil.isEmpty(kvs[i])){
						if(lFlag){
							lSB.append(",");
						}
						lSB.append(kvs[i]);
						lFlag = true;
					}
				}
				if(lFlag){
					lSB.append(",").append("dep=").append(index);
				}else{
					lSB.append("dep=").append(index);
				}
			}else{
				lSB.append("dep=").append(index);
			}
			s = lSB.toString();
		}
		return s;
	}
	
	private SdkConfig getSdkConfig(){
		return SdkConfigHolder.loadSdkConfig();
	}
	
	/**
	 * runtime.getDeviceInfo() must be non-null, which holds only after initComponents(). Any
	 * exception is printed and the record dropped, yet true is returned either way. Synchronized,
	 * so this instance adds one record at a time.
	 */
	public synchronized boolean recordEvent(Date opTime, long index, String page, int eventID, String arg1, String arg2, String arg3, String...kvs){
		try{
			Map<String, String> lLogContent = new HashMap<String, String>();
			lLogContent.put(LogField.ACCESS.toString(), runtime.getDeviceInfo().getAccess());
			lLogContent.put(LogField.ACCESS_SUBTYPE.toString(), runtime.getDeviceInfo().getAccessSubType());
			lLogContent.put(LogField.IMEI.toString(), runtime.getDeviceInfo().getImei());
			lLogContent.put(LogField.IMSI.toString(), runtime.getDeviceInfo().getImsi());
			lLogContent.put(LogField.PAGE.toString(), page);
			lLogContent.put(LogField.ARG1.toString(), arg1);
			lLogContent.put(LogField.EVENTID.toString(), "" + eventID);
			lLogContent.put(LogField.ARG2.toString(), arg2);
			lLogContent.put(LogField.ARG3.toString(), arg3);
			lLogContent.put(LogField.SDKVERSION.toString(), getSdkConfig().getSdkVersion());
			lLogContent.put(LogField.START_SESSION_TIMESTAMP.toString(), "" + SessionManager.getTimestamp());
			lLogContent.put(LogField.RECORD_TIMESTAMP.toString(), "" + opTime.getTime());
			// Properties published by TrackingSession are stored under RESERVES only when their
			// string form is non-empty.
			String lReservesStr = PropertyUtils.propertiesToString(SessionManager.getProperties());
			if(lReservesStr != null && lReservesStr.length() > 0){
				lLogContent.put(LogField.RESERVES.toString(), lReservesStr);
			}
			
			String lArgs = this.buildArgs(index, kvs);
			if(lArgs != null){
				lLogContent.put(LogField.ARGS.toString(), lArgs);
			}
			lLogContent.put(LogField.RECORD_TIMESTAMP.toString(), "" + opTime.getTime());
			lLogContent.put("_fuamf", "yes");
			
			LogSender.getInstance().getLogStore().addLog(lLogContent);
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void handleMessage(int aMsgId, Object aMsgObj) {
		if (aMsgId == 4) {
			if (aMsgObj != null) {
				String lMsgStr = (String) aMsgObj;
				Map<String, String> lMap = AnalyticsDelegate.parseLog(lMsgStr);
				if (lMap != null) {
					String lPage = lMap.get(LogField.PAGE.toString());
					String lEventID = lMap.get(LogField.EVENTID.toString());
					String lRecordTimestamp = lMap.get(LogField.RECORD_TIMESTAMP.toString());
					String lArg1 = lMap.get(LogField.ARG1.toString());
					String lArg2 = lMap.get(LogField.ARG2.toString());
					String lArg3 = lMap.get(LogField.ARG3.toString());
					String lArgs = lMap.get(LogField.ARGS.toString());
					// Missing fields print as "null", for example
					// "-||1000||Home||2001||a||null||null||dep=0".
					String lShortLogContent = String.format("-||%s||%s||%s||%s||%s||%s||%s", 
							lRecordTimestamp, lPage, lEventID, lArg1, lArg2, lArg3, lArgs);
					SoftConfig lSoftConfig = runtime.getSoftConfig();
					// With a soft config present, the line is logged encoded and only when
					// enabled. Without one, it is logged raw.
					if(lSoftConfig != null){
						if(lSoftConfig.isEnabled()){
							Logger.log(1, "TraceContent(X)", TraceEncoder.encode(lShortLogContent));
						}
					}else{
						Logger.log(1, "TraceContent(X)", lShortLogContent);
					}
				}
			}
		}
	}

	@Override
	public int[] getMessageIds() {
		int[] lIds = { 4 };
		return lIds;
	}
}
