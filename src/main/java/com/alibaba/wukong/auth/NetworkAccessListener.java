/*
 * Callback for network access changes, given the context, the access and its subtype.
 */
package com.alibaba.wukong.auth;

import android.content.Context;

public interface NetworkAccessListener {

	/**
	 * 网络连接发生变化的回调接口
	 */
	void onAccessChanged(Context context, String access, String accessSubType);
}
