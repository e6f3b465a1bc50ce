/*
 * Wraps the DOClever REST endpoints as plain HTTP calls that return raw response bodies.
 * Construction logs in straight away and stores a cookie built from the session id and user id,
 * and every later request sends that cookie. Calls tied to a version send the version id as a
 * request header rather than a query parameter.
 */
package com.drarenor.app.registry;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.registry.utils.HttpClientUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class DOCleverService implements IDOCleverService {
	// Http protocol
	private static final String HTTP = "http://";

	// API service address
	private String serverAddress;

	// API URL
	// 取project清單
	private static final String URL_PROJECT_LIST = "/team/projectlist";

	// 取得該專案下的service清單
	private static final String URL_ALL_API_LIST = "/project/interface";

	// 取得版本清單
	private static final String URL_VERSION_LIST = "/version/list";

	// 取得單一API資訊
	private static final String URL_API_ITEM = "/interface/item";

	// login rest api的url
	private static final String URL_LOGIN = "/user/login";

	/**
	 * Header that carries the version id for versioned API list and item requests.
	 */
	private static final String HEADER_KEY_DOCLEVER_VERSION = "docleverversion";

	/**
	 * Stays empty until initCookie has finished, so the constructor must run it before any request
	 * is made.
	 */
	private String cookie = "";

	public DOCleverService() {
		serverAddress = DWApplicationConfigUtils.getProperty("service.registry.doclever.serverAddress");
		// The login happens as part of construction, so a failure while logging in surfaces from
		// the constructor.
		this.initCookie();
	}

	/**
	 * 初始化cookie
	 */
	private void initCookie() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", DWApplicationConfigUtils.getProperty("service.registry.login.name"));
		params.put("password", DWApplicationConfigUtils.getProperty("service.registry.login.password"));

		// login 動作
		String responseCookie = HttpClientUtils.getHeader(HTTP + this.serverAddress + URL_LOGIN, params, "set-cookie");
		String responseBody = HttpClientUtils.doPost(HTTP + this.serverAddress + URL_LOGIN, params);

		// 取得 userid
		JSONObject bodyJSONObject = new JSONObject(responseBody);
		// The session part comes from the set-cookie header; for example, "connect.sid=abc;
		// Path=/" with user id u1 gives the cookie "connect.sid=abc; id=u1".
		String userId = bodyJSONObject.getJSONObject("data").getString("_id");

		// 取得session id
		String sid = StringUtils.substringBetween(responseCookie, "connect.sid=", ";");

		// 放入cookie值中
		this.cookie = "connect.sid=" + sid + "; id=" + userId;
	}

	@Override
	public String getProjectList(String teamId) {
		// The team id is appended unencoded as the id query parameter.
		String url = HTTP + this.serverAddress + URL_PROJECT_LIST + "?id=" + teamId;
		return HttpClientUtils.doGet(url, this.cookie);
	}

	@Override
	public String getAllAPIList(String projectId) {
		String url = HTTP + this.serverAddress + URL_ALL_API_LIST + "?id=" + projectId + "&page=0";
		return HttpClientUtils.doGet(url, this.cookie);
	}

	@Override
	public String getAllAPIList(String projectId, String versionId) {
		// No page parameter is sent here, and the version is chosen through the header built
		// below.
		String url = HTTP + this.serverAddress + URL_ALL_API_LIST + "?id=" + projectId + "&type=0";

		// headers
		BasicHeader[] headers = new BasicHeader[] { new BasicHeader("Cookie", cookie), new BasicHeader(HEADER_KEY_DOCLEVER_VERSION, versionId) };
		return HttpClientUtils.doGet(url, headers);
	}

	@Override
	public String getVersionList(String projectId, int page) {
		// Pages start at 0; DOCleverDataSource keeps raising the page number until the data array
		// comes back empty.
		String url = HTTP + this.serverAddress + URL_VERSION_LIST + "?project=" + projectId + "&page=" + page;
		return HttpClientUtils.doGet(url, this.cookie);
	}

	@Override
	public String getAPIItemInfo(String serviceId) {
		String url = HTTP + this.serverAddress + URL_API_ITEM + "?id=" + serviceId;
		return HttpClientUtils.doGet(url, this.cookie);
	}

	@Override
	public String getAPIItemInfo(String serviceId, String versionId) {
		String url = HTTP + this.serverAddress + URL_API_ITEM + "?id=" + serviceId;

		// headers
		BasicHeader[] headers = new BasicHeader[] { new BasicHeader("Cookie", cookie), new BasicHeader(HEADER_KEY_DOCLEVER_VERSION, versionId) };
		return HttpClientUtils.doGet(url, headers);
	}

}
