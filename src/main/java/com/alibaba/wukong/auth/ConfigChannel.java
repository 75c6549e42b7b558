/*
 * Keeps one kind of remote configuration, default or trace, in step with a server and hands it to
 * registered business components. startAll starts the businesses and launches a daemon SyncThread.
 * The thread uploads the timestamps of the stored entries, merges the server's answer with the
 * stored copy, and saves the result Base64-encoded in the runtime's common ConfigStore. Each
 * business then gets the entries it names, and every business and listener also receives the
 * response text at the end of the sync. shutdown stops the businesses and stops later entry
 * delivery to them.
 */
package com.alibaba.wukong.auth;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigChannel extends BaseComponent {
	
    private Vector<AbstractConfigBusiness> businesses = new Vector<AbstractConfigBusiness>();
    private Vector<ConfigListener> listeners = new Vector<ConfigListener>();
    /**
     * Set by shutdown; once true, notifyBusinesses delivers nothing.
     */
    private boolean shutdownFlag = false;
    
    private final ConfigType configType;
    
    public ConfigChannel(SdkRuntime runtime, ConfigType configType) {
    	super(runtime);
    	// A null type is treated as DEFAULT.
    	this.configType = (configType == null ? ConfigType.DEFAULT : configType);
    }

    /** The configuration as last merged and stored. */
    public JSONObject getConfiguration() {
        // Read and decoded from the store on each call; an empty object when nothing is stored or
        // it cannot be read.
        return loadLocalConfig();
    }

    public synchronized void addListener(ConfigListener aListener) {

        if (aListener != null) {
            listeners.add(aListener);
        }
    }

    public synchronized void addBusiness(AbstractConfigBusiness aBusiness) {

        if (aBusiness != null) {
            businesses.add(aBusiness);
        }
    }

    public void startSyncConfiguration() {
        
        String configurationUrl = null;
        
        try {
        	// A type with no URL branch, a failing config lookup or an empty URL all mean no sync
        	// thread is started, so listeners are not called either.
        	if (configType == ConfigType.DEFAULT) {
        		configurationUrl = runtime.getConfig().getConfigUrl();  
        	} else if (configType == ConfigType.TRACE_CONFIG) {
        		configurationUrl = runtime.getConfig().getTraceConfigUrl();
        	}
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!StringUtil.isEmpty(configurationUrl)) {

            SyncThread syncConfigurationThread = new SyncThread(configurationUrl);
            syncConfigurationThread.setName("SyncConfigurationThread");
            // Daemon, so a sync in progress does not keep the process alive.
            syncConfigurationThread.setDaemon(true);
            syncConfigurationThread.start();
        }
    }

    /**
     * Businesses are started before the sync, so they are running when the merged configuration
     * reaches them.
     */
    public synchronized void startAll() {

        Iterator<AbstractConfigBusiness> iterator = businesses.iterator();
        while (iterator.hasNext()) {
            AbstractConfigBusiness configurationBusiness = iterator.next();
            configurationBusiness.start();
        }
        
        startSyncConfiguration();
    }

    public synchronized void shutdown() {

        Iterator<AbstractConfigBusiness> iterator = businesses.iterator();
        while (iterator.hasNext()) {
            AbstractConfigBusiness configurationBusiness = iterator.next();
            configurationBusiness.stop();
        }
        // Cleared after stopping, so the list is empty for any later notification.
        businesses.clear();
        shutdownFlag = true;
    }

    private synchronized void notifyBusinesses(JSONObject aConfigurations) {

        if (!shutdownFlag && aConfigurations != null && businesses != null) {
        
            Iterator<AbstractConfigBusiness> iterator = businesses.iterator();
            while (iterator.hasNext()) {
                AbstractConfigBusiness configurationBusiness = iterator.next();
                if (configurationBusiness != null) {
                    List<String> configurationNameList = configurationBusiness.getConfigurationNames();
                    if (configurationNameList != null && configurationNameList.size() > 0) {
                    
                        for (String configurationName : configurationNameList) {
                        	
                        	Object o = null;
                        	try {
                        		// Each business receives only the keys it names; a key absent from
                        		// the merged data throws JSONException and is skipped.
                        		o = aConfigurations.get(configurationName);
                        	} catch (org.json.JSONException e) {
                        		continue;
                        	}
                            // Each delivered value is the whole merged entry for the key,
                            // converted to a string; empty results are not delivered.
                            String value = StringUtil.convertObjectToString(o);
                            if (!StringUtil.isEmpty(value)) {
                                configurationBusiness.onConfigurationChanged(configurationName, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Businesses get onResponse before listeners; both run under the channel lock, on the sync
     * thread.
     */
    private synchronized void notifyListeners(String response) {
    
        Iterator<AbstractConfigBusiness> iterator1 = businesses.iterator();
        while (iterator1.hasNext()) {
            AbstractConfigBusiness configurationBusiness = iterator1.next();
            configurationBusiness.onResponse(response);
        }

        Iterator<ConfigListener> iterator2 = listeners.iterator();
        while (iterator2.hasNext()) {
            ConfigListener listener = iterator2.next();
            listener.onResponse(response);
        }
    }
    
        
    private void handleResponse(String response, JSONObject localData) {
    	
        try {

            // Text that is not a JSON object throws and is caught below, so nothing is merged,
            // stored or delivered for it.
            JSONObject jResult = new JSONObject(response);
            if (jResult != null) {
                JSONObject jData = null;
                
                if (jResult.has("data")) {
                    String vData = jResult.getString("data");
                    if (!StringUtil.isEmpty(vData)) {
                       
                        // A "data" value that is present but not a JSON object makes getJSONObject
                        // throw, which drops the whole response the same way.
                        jData = jResult.getJSONObject("data");
                    }
                }
                
                // The merged result contains only keys present in the server's data. With stored
                // {A, B} and server data {A}, the cache is rewritten as {A}, and with no data at
                // all it becomes empty.
                if (jData == null) {
                	jData = new JSONObject();
                }
                
                if (this.configType == ConfigType.DEFAULT) {
                	// tag 参数处理
                	addTagEntry(jResult, jData);
                }
                
                JSONObject mergedData = mergeServerConfig(jData, localData);
                // 缓存数据
                storeConfig(mergedData);
                // 下发
                notifyBusinesses(mergedData);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A non-empty top-level "t" is stored as entry B01N1 with t 0; since buildUpConfig uploads
     * only t above 0, this entry is never reported back.
     */
    private void addTagEntry(JSONObject jResult, JSONObject jData) throws JSONException {
    	if (!jResult.has("t")) {
    		return;
    	}
    	
    	String tValue = jResult.getString("t");
    	if (StringUtil.isEmpty(tValue)) {
    		return;
    	}
    	
    	JSONObject lJson = new JSONObject();
    	lJson.put("content", tValue);
    	lJson.put("t", 0);
    	
    	jData.put("B01N1", lJson);
    }

    private JSONObject mergeServerConfig(JSONObject jData, JSONObject localData) {
    	JSONObject mergedData = null;
    	
    	try {
    		
    		mergedData = new JSONObject();
    		
    		Iterator<String> kiter = jData.keys();
    		while (kiter.hasNext()) {
    			String bizK = kiter.next();
    			JSONObject serverV = jData.optJSONObject(bizK);
    			// Entries that are not objects or that lack "content" are left out of the merged
    			// result.
    			if (serverV != null && serverV.has("content")) {
    				JSONObject bizm = new JSONObject();
    				
    				JSONObject localV = localData.optJSONObject(bizK);
    				// For this marker the stored t and content are reused unchanged; any other
    				// content takes the server's t and is merged by mergeBizConfig.
    				if ("gc_304".equals(serverV.optString("content"))) {
    					bizm.put("t", localV.getLong("t"));
    					bizm.put("content", localV.get("content"));
    				} else {
    					bizm.put("t", serverV.optLong("t"));
    	    			
    	    			mergeBizConfig(bizm, localV, serverV);
    				}
    				
    				mergedData.put(bizK, bizm);
    			}
    		}
    		
    		Logger.log(2, "mergeServerConfig", mergedData.toString());    		
    		
    	} catch (Exception e) {
    		// Any exception yields an empty object, which handleResponse still stores over the
    		// cached copy and delivers.
    		mergedData = new JSONObject();
    	}
    	
    	return mergedData;
	}
    
    /**
     * DEFAULT takes the server content as it is. For TRACE_CONFIG, "clear" and "disable" reset the
     * entry with t 0. Otherwise the result is a page list keyed by "x": server pages first, minus
     * those marked del "y", then stored pages whose x the server neither sent nor deleted.
     * Example: server [p1, p2 del y] and stored [p1', p2', p3] give [p1, p3].
     */
    private void mergeBizConfig(JSONObject bizm, JSONObject localV, JSONObject serverV) throws JSONException {
    	if (this.configType == ConfigType.DEFAULT) {
	    	bizm.put("content", serverV.get("content"));
					
		} else if (this.configType == ConfigType.TRACE_CONFIG) {
			String line = "clear";
			if (line.equals(serverV.optString("content", null))) {
				bizm.put("t", 0L);
				bizm.put("content", new JSONArray());
			} else if ("disable".equals(serverV.optString("content", null))) {
				bizm.put("t", 0L);
				bizm.put("content", "disable");
			} else {
				JSONArray content = new JSONArray();
				Set<String> pagekeys = new HashSet<String>();
				Set<String> delPages = new HashSet<String>();
				
				JSONArray serverpages = serverV.optJSONArray("content");
				if (serverpages != null) {
					for (int i=0; i<serverpages.length(); i++) {
						JSONObject page = serverpages.optJSONObject(i);
						if (page != null && page.has("x")) {
			        		String x = page.optString("x", null);
			        		// Pages without a usable x are ignored on both the server and the
			        		// stored side.
			        		if (x == null) {
			        			continue;
			        		}
			        		
			        		if (page.has("del") && "y".equals(page.optString("del", null))) {
			        			delPages.add(x);
			        		} else {
			        			content.put(page);
			        			pagekeys.add(x);
			        		}
			        	}
					}
				}
				
				if (localV != null) {
					JSONArray localpages = localV.optJSONArray("content");
					if (localpages != null) {
						for (int i=0; i<localpages.length(); i++) {
				        	JSONObject page = localpages.optJSONObject(i);
				        	if (page != null && page.has("x")) {
				        		String x = page.optString("x", null);
				        		if (x == null) {
				        			continue;
				        		}
				        		
				        		if (pagekeys.contains(x) || delPages.contains(x)) {
				        			continue;
				        		}
				        		content.put(page);
				        	}
				        }
					}
				}
				
				bizm.put("content", content);
			
			}
		}
    }
    
    /**
     * Trace caches are also keyed by app version, so each version has its own entry; a missing
     * soft config or device info gives an empty part.
     */
    private String getStoreKey() {
    	String appkey = "";
        if (runtime.getSoftConfig() != null) {
        	appkey = runtime.getSoftConfig().getAppKey();
        }
        
        if (this.configType == ConfigType.DEFAULT) {
        	return "UTConfCache_" + appkey;
        } else if (this.configType == ConfigType.TRACE_CONFIG) {
        	String appversion = "";
            if (runtime.getDeviceInfo() != null) {
            	appversion = runtime.getDeviceInfo().getAppVersion();
            }
            
			return "UTTraceConfCache_" + appkey + "_" + appversion;
		} else {
			return "UTConfCache_" + appkey;
		}
    }
    
    private synchronized void storeConfig(JSONObject mergedData) {
    	// Trace config first drops the previous app version's cache, so only the current version's
    	// entry stays in the store.
    	if (this.configType == ConfigType.TRACE_CONFIG) {
    		removeHistoryConfig();
    	}
    	
    	try {
    		String storeData = mergedData.toString();
    		ConfigStore cpc = runtime.getConfigManager().getCommonConfig();
            if (cpc != null) {
            	// Stored as Base64 of the JSON text; any failure in storing is swallowed.
            	String base64Value = Base64Util.encode(storeData.getBytes());
            	cpc.putString(getStoreKey(), base64Value);
            	cpc.commit();
            	Logger.log(2, "storeConfig", storeData);
            }
            
    	} catch (Throwable t) {
    	}
        
    }
    
    private void removeHistoryConfig() {
    	ConfigStore cpc = runtime.getConfigManager().getCommonConfig();
        if (cpc != null) {
        	String appkey = "";
            if (runtime.getSoftConfig() != null) {
            	appkey = runtime.getSoftConfig().getAppKey();
            }
            
            String appversion = "";
            if (runtime.getDeviceInfo() != null) {
            	appversion = runtime.getDeviceInfo().getAppVersion();
            }
            
            String historyAppVersion = cpc.getString("UTTraceConfHisVersionCache_" + appkey);
            // The cache for the recorded version is removed only when the version has changed:
            // recorded 1.0 and now 1.1 removes UTTraceConfCache_<appkey>_1.0 and records 1.1.
            if (appversion != null && !appversion.equals(historyAppVersion)) {
            	cpc.remove("UTTraceConfCache_" + appkey + "_" + historyAppVersion);
            }
            
            cpc.putString("UTTraceConfHisVersionCache_" + appkey, appversion);
            cpc.commit();
            
            Logger.log(2, "removeHistoryConfig", "historyAppVersion=" + historyAppVersion + ", appversion=" + appversion);
        }
    }
    
    /**
     * Reverses storeConfig; any failure to read, decode or parse gives an empty object rather than
     * an error.
     */
    private synchronized JSONObject loadLocalConfig() {
    	JSONObject object = null;
    	
    	try {
    		String serverConfig = null;
            String xmlServerConfig = null;
            ConfigStore cpc = runtime.getConfigManager().getCommonConfig();
            if (cpc != null) {
            	
            	xmlServerConfig = cpc.getString(getStoreKey());
            }

            if(!StringUtil.isEmpty(xmlServerConfig)) {
            	byte[] xmlServerConfigByte = Base64Util.decode(xmlServerConfig.getBytes());
                if (xmlServerConfigByte != null && xmlServerConfigByte.length > 0) {
                    serverConfig = new String(xmlServerConfigByte);
                    Logger.log(2, "loadServerConfig", serverConfig);
                }
            }
            
            if (serverConfig == null) {
            	object = new JSONObject();
            } else {
            	object = new JSONObject(serverConfig);
            }
    		
    	} catch (Exception e) {
    		object = new JSONObject();
    	}
    
    	return object;
    }

    private String buildUpConfig(JSONObject localData) {
    	String s = "";
        try {
        	JSONObject upData = new JSONObject();
        	
        	Iterator<String> kiter = localData.keys();
    		while (kiter.hasNext()) {
    			String bizK = kiter.next();
    			JSONObject bizV = localData.optJSONObject(bizK);
    			// Only entries with t above 0 are reported, and only their t: stored {A:{t:5,…},
    			// B:{t:0,…}} uploads {"A":{"t":5}}. A failure uploads an empty string.
    			if (bizV != null && bizV.has("t") && bizV.optLong("t") > 0L) {
    				JSONObject bizV2 = new JSONObject();
    				bizV2.put("t", bizV.getLong("t"));
    				upData.put(bizK, bizV2);
    			}
    		}
    		
    		Logger.log(2, "prepareUpConfig", upData.toString());
    		
        	s = upData.toString();
        } catch (Exception e) {
        }
        return s;
    }
    
    class SyncThread extends Thread {

        private String configurationUrl = null;

        public SyncThread(String aConfigurationUrl) {
        
            configurationUrl = aConfigurationUrl;
        }

        public void run() {
        	// No URL means no request; listeners and businesses get an empty response.
        	if (StringUtil.isEmpty(configurationUrl)) {
        		notifyListeners("");
        		return;
        	}
        	
        	// 读本地数据
        	JSONObject localData = loadLocalConfig();
        				
        	// 做上行请求数据
        	String cf = buildUpConfig(localData);
        	
        	Map<String, Object> postbody = new HashMap<String, Object>();
        	postbody.put("cf", cf);
        	
        	String lurl = null;
        	try {
        		// The URL returned here is the one requested next; a failure is printed and leaves
        		// it null.
        		lurl = AnalyticsManager.getInstance().postRequest(configurationUrl, null, postbody);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            // 发同步请求
            byte[] data = HttpRequester.request(3, lurl, postbody, true);
            String responseText = "";
            if (data != null && data.length > 0) {
                try {
                    responseText = new String(data, 0, data.length, "UTF-8");
                    Logger.log(2, "ConfigurationData", responseText);
                    
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Returns without notifying anyone if the bytes cannot be read as UTF-8.
                    return;
                }

                try {
                    // Only a response the checker accepts is merged and stored. A rejected or
                    // unreadable answer falls through and listeners get the raw text, and no data
                    // at all gives them an empty string.
                    boolean isSuccess = ResponseChecker.isSuccessResponse(responseText);
                    if (isSuccess) {
                    	// 解析请求结果, then the listeners get the answer too
                    	handleResponse(responseText, localData);
                    	// Listeners hear of the response only after handleResponse has merged,
                    	// stored and delivered it.
                    	notifyListeners(responseText);
                        return;
                    }
                } catch (Exception e) {
                }
            }

            // If notifying with the response throws, a second round is tried with an empty string.
            try {
            	notifyListeners(responseText);
            	return;
            }catch(Exception e) {
            }
            notifyListeners("");
        }
    }
}
