/*
 * Kinds of configuration; toString gives the constant name, not the lower-case value string.
 */
package com.alibaba.wukong.auth;

public enum ConfigType {
	DEFAULT("default"), TRACE_CONFIG("traceConfig");

	private String value;

	ConfigType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.name();
	}
}
