/*
 * Extends the Nacos naming maintain client so that createService sends its own form POST to the
 * Nacos service endpoint. The server address comes from the serverAddr property given to the
 * constructor, with a local default.
 */
package com.drarenor.app.registry;

import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.AbstractSelector;
import com.alibaba.nacos.client.naming.NacosNamingMaintainService;
import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.drarenor.app.registry.utils.HttpClientUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DWNacosNamingMaintainService extends NacosNamingMaintainService {

	/**
	 * createService posts to the serverAddr of the Properties passed to the constructor.
	 */
	private String serverAddr = "127.0.0.1:8848";

	public DWNacosNamingMaintainService(Properties properties) throws NacosException {
		super(properties);
		// The default is used only when the properties have no serverAddr entry.
		this.serverAddr = properties.getProperty("serverAddr", serverAddr);
	}

	@Override
	public void createService(Service service, AbstractSelector selector) throws NacosException {

		// Metadata and selector are sent as JSON strings made by fastjson, and protectThreshold is
		// sent as its decimal text.
		final Map<String, String> params = new HashMap<>(6);
		params.put("serviceName", service.getName());
		params.put("groupName", service.getGroupName());
		params.put("protectThreshold", String.valueOf(service.getProtectThreshold()));
		params.put("metadata", JSON.toJSONString(service.getMetadata()));
		params.put("selector", JSON.toJSONString(selector));

		// The address comes from the constructor's properties and the path from the client
		// library's service URL constant.
		String url = "http://" + serverAddr + UtilAndComs.nacosUrlService;

		HttpClientUtils.postWithForm(url, params);
	}

}
