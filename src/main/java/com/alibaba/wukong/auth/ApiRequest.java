package com.alibaba.wukong.auth;

import java.util.Map;

/**
 * OpenAPI Request. MtopRequest
 */
public interface ApiRequest {

	/**
	 * return param
	 */
	public Map<String, String> getParams();

	/**
	 * get api name
	 */
	public String getApiName();

	/**
	 * get api version
	 */
	public String getApiVersion();
}
