package com.alibaba.wukong.auth;

import java.util.Map;

/** 
 *  Analytics核心管理对象 
 */
public class AnalyticsManager {
	/**
	 * Created lazily on the first getInstance call, which is synchronized.
	 */
	private static AnalyticsManager instance=null;
	private AnalyticsManager(){
		
	}
	public static synchronized AnalyticsManager getInstance(){
		if (instance==null){
			instance=new AnalyticsManager();
		}
		
		return instance;
	}
	/** 
	 * 设置日志的前缀
	 * @param aPrefixString 设置日志输出前缀
	 */
	public void setLogPrefix(String aPrefixString){
		AnalyticsLogger.setPrefix(aPrefixString);
	}
	/** 
	 *  打开日志输出
	 */
	public void enableLog(){
		AnalyticsLogger.setEnabled(true);
	}
	/** 
	 * 注册自定义的MessagePlugin对象
	 * @param aPlugin 自定义的MessagePlugin对象
	 * @param aAsyncMode 是否是异步模式处理插件，如果是异步的，由Looper Thread来负责执行处理动作
	 */
	public void registerPlugin(MessagePluginBase aPlugin,boolean aAsyncMode){
		// An async plugin is handled on the bus thread, except for message id 0x01, which is
		// always handled synchronously.
		PluginMessageBus.getInstance().registerPlugin(aPlugin,aAsyncMode);
	}
	/** 
	 * postRequest 提交一个Post请求的数据
	 * @param pUrl 指定请求的完整Url地址
	 * @param pQueryMap URL后跟的参数
	 * @param pDataMap Post数据
	 */
	public String postRequest(String pUrl,Map<String,Object>pQueryMap,Map<String,Object>pDataMap) throws Exception { 
			// Exceptions from HttpPostHelper.post pass straight to the caller.
			return HttpPostHelper.post(pUrl, pQueryMap, pDataMap);
	}
}
