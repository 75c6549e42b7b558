/*
 * Mutable holder for one named flag entry with a type and a value, filled through setters and
 * collected by TraceConfigCache.
 */
package com.alibaba.wukong.auth;

public class TpkFlag {

	private String kname;
	private String type;
	private String kvalue;
	
	public String getKname() {
		return kname;
	}
	public void setKname(String kname) {
		this.kname = kname;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getKvalue() {
		return kvalue;
	}
	public void setKvalue(String kvalue) {
		this.kvalue = kvalue;
	}
}
