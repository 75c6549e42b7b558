/*
 * Describes one trace configuration node: its type, xpath, ename, collect and h5 flags, plus a
 * free-form key/value map. Nodes can be linked into a tree, but setParent and addChild each set
 * only their own side of the link.
 */
package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceConfig {
    private String type;
    private String xpath;
    private String ename;
    private boolean collect;
    private boolean h5;
    
    /**
     * getKvs returns this map itself, so edits through it change the config.
     */
    private final Map<String, Object> kvs = new HashMap<String, Object>();
    
    private TraceConfig parent;
    private final List<TraceConfig> children = new ArrayList<TraceConfig>();
    
    public TraceConfig(String type) {
    		
    	this.type = type;
    }
    
	public String getType() {
		return type;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
    
    public String getEname() {
		return ename;
	}
	public void setEname(String ename) {
		this.ename = ename;
	}
	public void setCollect(boolean collect) {
		this.collect = collect;
	}
	
	public Map<String, Object> getKvs() {
		return kvs;
	}
	public void putKv(String k, Object v) {
		kvs.put(k, v);
	}
	public void addChild(TraceConfig child) {
		// Null children are skipped silently.
		if (child != null) {
			children.add(child);
		}
	}
	public void setParent(TraceConfig parent) {
		this.parent = parent;
	}
	public boolean isH5() {
		return h5;
	}
	
	public void setH5(boolean h5) {
		this.h5 = h5;
	}
	
	/**
	 * Parent and children are left out, so printing a node does not walk the tree.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("type:").append(this.type)
		.append(", xpath:").append(this.xpath)
		.append(", ename:").append(this.ename);
		s.append(", isCollect:").append(this.collect)
		.append(",isH5:").append(this.h5)
		.append(", kvs:").append(this.kvs);
		
		return s.toString();
	}
}
