/*
 * Reads the request token from the first configured header name present on the request.
 */
package com.drarenor.gateway.filter.util;

import com.drarenor.iam.IAMHttpRequester;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Token相關工具類別
 *
 */
public final class TokenUtils {
	/**
	 * 從讀取request中決定的Header欄位中儲存的token
	 * @param httpServletRequest
	 * @return token值, 沒有讀取到則為null
	 */
	public static String getToken(HttpServletRequest httpServletRequest){
		String token = null;

		// Names are tried in configured order; if none is present or the list is empty, null is
		// returned.
		for (String key : IAMHttpRequester.getProperties().getTokenNames()) {
			token = httpServletRequest.getHeader(key);
			if (token != null) {
				break;
			}
		}
		return token;
	}
}
