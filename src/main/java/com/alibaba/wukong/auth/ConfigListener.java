/*
 * Callback for a component that receives a raw response string.
 */
package com.alibaba.wukong.auth;

public interface ConfigListener {
	public void onResponse(String response);
}
