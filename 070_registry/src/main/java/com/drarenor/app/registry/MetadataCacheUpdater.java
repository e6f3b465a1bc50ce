/*
 * Sends a metadata payload string by POST to the endpoint made by joining two configured
 * properties and returns the helper's response string.
 */
package com.drarenor.app.registry;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.registry.utils.HttpClientUtils;

public class MetadataCacheUpdater {
	private String mcAPI = DWApplicationConfigUtils.getProperty("service.registry.mc.serverAddress") +
						   DWApplicationConfigUtils.getProperty("service.registry.mc.add.url");
	
	public String updateAPIMetadata(String apiMetadata) {
		return HttpClientUtils.postWithBody(mcAPI, apiMetadata);
	}
}
