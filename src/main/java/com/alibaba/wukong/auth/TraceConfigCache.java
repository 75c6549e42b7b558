/*
 * Holds trace configs keyed by a string, a list of TpkFlag entries, and a flag marking trace
 * configs as disabled, none of it synchronized.
 */
package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceConfigCache {
	/**
	 * Here the flag is only stored and shown in toString.
	 */
	private boolean disableTraceConfig = false;
	private Map<String, TraceConfig> traceConfigs = new HashMap<String, TraceConfig>();
	private List<TpkFlag> tpkFlags = new ArrayList<TpkFlag>();
	
	public void putTraceConfig(String x, TraceConfig config) {
		// Null or whitespace-only keys and null configs are ignored. Other keys are stored
		// untrimmed, and a repeated key replaces the earlier config.
		if (x == null || x.trim().length() <= 0 || config == null) {
			return ;
		}
		
		traceConfigs.put(x, config);
	}
	
	public TraceConfig getTraceConfig(String x) {
		// The lookup needs the exact key as stored and returns null when it is absent.
		return traceConfigs.get(x);
	}
	
	public List<TpkFlag> getTpkFlags() {
		// Returns the live list, so callers can change the cache through it.
		return tpkFlags;
	}
	
	public void addTpkFlag(TpkFlag tpkFlag) {
		if (tpkFlag != null) {
			tpkFlags.add(tpkFlag);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("disableTraceConfig:").append(this.disableTraceConfig)
		.append(", traceConfigCache:").append(this.traceConfigs.toString());
		s.append(", tpkFlagCache:").append(this.tpkFlags.toString());
		return s.toString();
	}

	public void setDisableTraceConfig(boolean disableTraceConfig) {
		this.disableTraceConfig = disableTraceConfig;
	}
	
}
