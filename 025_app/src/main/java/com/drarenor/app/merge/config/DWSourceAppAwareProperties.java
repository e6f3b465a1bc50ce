/*
 * Extends Properties so that getProperty for appId or iamApToken first asks DWSourceAppAwareUtils
 * about the current source app.
 */
package com.drarenor.app.merge.config;

import com.drarenor.app.merge.DWSourceAppAwareUtils;

import java.util.Properties;

/**
 * 合并部署时按来源应用回答 appId 与 iamApToken 的配置: 目前的服务群组属于某个来源应用时,
 * 这两个配置项回答该来源应用的值, 其余配置项与 Properties 相同.
 */
public class DWSourceAppAwareProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final String KEY_APP_ID = "appId";
	private static final String KEY_APP_TOKEN = "iamApToken";

	@Override
	public String getProperty(String key) {
		if (KEY_APP_ID.equals(key) || KEY_APP_TOKEN.equals(key)) {
			String sourceAppId = DWSourceAppAwareUtils.getCurrentSourceAppId();
			// For appId the answer is the source app id itself; for iamApToken it is that app's
			// token from the relation file. A null from either falls through to the value stored
			// in this object.
			String sourceValue = KEY_APP_ID.equals(key) ? sourceAppId : DWSourceAppAwareUtils.getSourceAppToken(sourceAppId);
			if (sourceValue != null) {
				return sourceValue;
			}
		}
		return super.getProperty(key);
	}
}
