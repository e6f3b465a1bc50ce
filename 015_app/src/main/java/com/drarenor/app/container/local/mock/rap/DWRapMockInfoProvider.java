/*
 * Fetches project and mock data from a remote mock server over HTTP and turns it into mock headers
 * for the local container. The constructor reads the server address and project id from a platform
 * properties file, looks up DWMockService.execute(Map) by reflection and builds the mock data base
 * URL, so these fields are set before any request. getMockHeaders posts to the project model
 * endpoint, unwraps the nested moduleList and hands it to the subclass's getMockHeadersCore.
 * getRealTimeMockDataObject posts a relative path under the base URL and unwraps its result.
 */
package com.drarenor.app.container.local.mock.rap;

import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.container.local.mock.DWMockHeader;
import com.drarenor.app.container.local.mock.DWMockInfoProvider;
import com.drarenor.app.container.local.mock.DWMockService;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public abstract class DWRapMockInfoProvider implements DWMockInfoProvider {

	private static Log log = LogFactory.getLog(DWRapMockInfoProvider.class);

	private static final String PROPERTIES_NAME = "RAP-setting.properties";

	private String rapServerIpPort = "10.40.41.222:8081";

	protected Gson gson = new Gson();
	private String rapProjectId = "4"; // 测试工程ID
	private String rapRestfulServicePath;
	private String rapMockDataServicePath;

	/**
	 * Handle to DWMockService.execute(Map), looked up in initialize; it stays null if the lookup
	 * throws.
	 */
	protected Method mockServiceExecuteMethod = null;

	public String getRapServiceIpPort() {
		return this.rapServerIpPort;
	}

	public String getRapProjectId() {
		return this.rapProjectId;
	}

	public DWRapMockInfoProvider() {
		// 读取RAP设置
		this.rapRestfulServicePath = "api/queryRAPModel.do?projectId=";
		this.rapMockDataServicePath = "?";

		this.initialize();
	}

	private void initialize() {
		// 反射获得 DWMockService.execute 的反射 Method
		Properties rapProperties = DWPropertiesUtils.getPlatformProperties(DWRapMockInfoProvider.PROPERTIES_NAME);
		// These overwrite the field defaults; a missing key gives null, which StringBuilder
		// appends as the text null in the URLs built below.
		this.rapServerIpPort = rapProperties.getProperty("serverIpPort");
		this.rapProjectId = rapProperties.getProperty("projectId");
		try {
			this.mockServiceExecuteMethod = DWMockService.class.getMethod("execute", Map.class);
		} catch (Exception e) {
			IllegalArgumentException ioe = new IllegalArgumentException("get DWMockService.execute method failed!", e);
		}
		//// 拼制 取得虚拟数据 的 RESTFUL 服务的 URL
		StringBuilder mockDataUrl = new StringBuilder();

		String dataType = "MOCKJS";
		mockDataUrl.append("http://").append(this.rapServerIpPort).append("/").append(dataType).append("/")
				.append(this.rapProjectId);
		this.rapMockDataServicePath = mockDataUrl.toString();
		log.info("RAP MOCK DATA SERVICE URL =" + this.rapMockDataServicePath);
	}

	@Override
	public final DWMockHeader[] getMockHeaders() {
		try {
			//// 拼制 取得 RAP Project 资料 的 RESTFUL 服务的 URL
			StringBuilder url = new StringBuilder();
			url.append("http://").append(this.rapServerIpPort).append("/").append(this.rapRestfulServicePath)
					.append(this.rapProjectId);
			// 发送至 RAP Restful 服务，取得 RAP 工程资料
			List<Map<String, Object>> rapModuleList;
			// A new client is built for each call, and try-with-resources closes it when the call
			// ends.
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
				HttpPost request = new HttpPost(url.toString());
				request.addHeader("content-type", "application/json");

				HttpResponse result = httpClient.execute(request);
				HttpEntity entity = result.getEntity();
				String json = EntityUtils.toString(entity, "UTF-8");

				rapModuleList = getRapModuleMapList(json);

				// A response without modelJSON gives an empty array, while any exception from the
				// network, the parsing or the subclass ends in the outer catch, which returns
				// null.
				if (rapModuleList == null) {
					return new DWMockHeader[0];
				}

				DWMockHeader[] header = getMockHeadersCore(rapModuleList);
				return header;
			}
		} catch (Exception e) {
			log.error("取得 RAP 專案信息失敗", e);
			return null;
		}
	}

	/***
	 * 解析RAP系統 RAP 工程（module )的列表
	 * 
	 * @param RAPProjectDataJsonString: RAP系統 RAP 工程 的json结构
	 * @return 工程（module )的列表，没有 modelJSON 时返回 null
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> getRapModuleMapList(String RAPProjectDataJsonString) {
		Gson gson = new Gson();
		Map<String, Object> rawInfoObject = gson.fromJson(RAPProjectDataJsonString, Map.class);
		Object modelJSON = rawInfoObject.get("modelJSON");
		if (modelJSON == null) {
			return null;
		}
		// The text of modelJSON is parsed again as its own JSON object; a missing moduleList key
		// leaves the returned list null.
		Map<String, Object> modelJSONMap = gson.fromJson(modelJSON.toString(), Map.class);
		List<Map<String, Object>> rapModuleList = (List<Map<String, Object>>) modelJSONMap.get("moduleList");

		return rapModuleList;
	}

	/**
	 * Subclasses turn the parsed module maps into headers; anything thrown here is caught in
	 * getMockHeaders, which then returns null.
	 */
	protected abstract DWMockHeader[] getMockHeadersCore(List<Map<String, Object>> rapModuleList) throws Exception;

	@SuppressWarnings("unchecked")
	protected Object getRealTimeMockDataObject(String mockUrl) throws Exception {
		Object realTimeMockDataObject = null;

		String jsonResult = this.getRealTimeMockData(mockUrl);
		Map<String, Object> outputMap = this.gson.fromJson(jsonResult, Map.class);
		Object isOk = outputMap.get("isOk");
		// Only an isOk whose text is exactly false counts as failure; isOk true or absent takes
		// this branch, yielding result when that key exists, otherwise the whole map.
		if (isOk == null || !"false".equals(isOk.toString())) {
			// 判断没有错误(isOk为null，或不为false）
			if (outputMap.containsKey("result")) {
				realTimeMockDataObject = outputMap.get("result");
			} else {
				realTimeMockDataObject = outputMap;
			}
		} else {
			// 有错误
			Object msg = outputMap.get("msg");
			// On failure msg is logged, else errMsg; either way the method returns null.
			if (msg != null) {
				log.error(">>> Get Real Time RAP Mock Data failed! -> " + msg.toString());
			} else {
				msg = outputMap.get("errMsg");
				if (msg != null) {
					log.error(">>> Get Real Time RAP Mock Data failed! -> " + msg.toString());
				}
			}
		}

		return realTimeMockDataObject;
	}

	protected String getRealTimeMockData(String url) throws Exception {
		log.info(">>> Get Rap Mock Data, url = " + url);

		try {
			String requestUrl = this.rapMockDataServicePath + "/" + url;
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
				HttpPost request = new HttpPost(requestUrl);
				request.addHeader("content-type", "application/json");
				HttpResponse result = httpClient.execute(request);
				HttpEntity entity = result.getEntity();
				String json = EntityUtils.toString(entity, "UTF-8");

				return json;
			}
		} catch (Exception e) {
			log.error("取得 RAP 專案信息失敗", e);
			// Rethrown after logging, so getRealTimeMockDataObject passes the failure to its
			// caller, whereas getMockHeaders turns failures into null.
			throw e;
		}
	}

	/**
	 * Matches case-insensitively: only string maps to String.class; null and any other name, such
	 * as number, map to Object.class.
	 */
	protected Class<?> getParameterType(String type) {
		if (type == null) {
			return Object.class;
		}

		if ("string".equals(type.toLowerCase())) {
			return String.class;
		}

		return Object.class;
	}
}
