package com.obnenia.component.cache.api;

/**
 * 缓存组件取得目前请求的内容: 用户 token (缓存 key 的 {token})
 */
public interface CacheRequestContextProvider {

	/**
	 * Returns the current user's token, which fills {token} in cache keys.
	 */
	String getToken();
}
