/*
 * Decides from a JSON reply string whether a remote call succeeded.
 */
package com.alibaba.wukong.auth;

import org.json.JSONException;
import org.json.JSONObject;

//
// {"success":"success"} 是成功，其他都是失败。
//
public class ResponseChecker {

	public static boolean isSuccessResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("success")) {
				String s = json.getString("success");
				if (!StringUtil.isEmpty(s) && s.equals("success")) {
					return true;
				}
			}
		} catch (JSONException e) {
			// Unparseable input is printed to standard error and falls through to the false result
			// below.
			e.printStackTrace();
		}
		
		return false;
	}
	
}
