/*
 * Reads the API catalogue of one configured DOClever project and turns it into lookup maps and
 * JSON metadata. The constructor runs init, which creates the HTTP-backed DOCleverService (logging
 * in) and then makes blocking calls to list every version page and every API group of each
 * version. The results are grouped two ways: by normalised API name into version entries, and by
 * name into one info DTO each. getAPIItems checks the project against the team's project list and
 * then fetches per-API detail on demand, which needs the version map built by init.
 */
package com.drarenor.app.registry;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.registry.data.DCVersionAPIDTO;
import com.drarenor.app.registry.data.MCAPIInfoDTO;
import com.drarenor.app.registry.data.MCAPIMetadata;
import com.drarenor.app.registry.enumeration.DOCleverItemParam;
import com.drarenor.app.registry.utils.MetadataCacheUtils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class DOCleverDataSource {

	private static Log log = LogFactory.getLog(DOCleverDataSource.class);

	/**
	 * Every remote call goes through this service; it is created in init, so the data source does
	 * its own DOClever login on construction.
	 */
	IDOCleverService docleverService;

	MetadataCacheConverter metadataCacheConverter;

	/**
	 * Read from configuration in init; teamId is used only to list the team's projects.
	 */
	private String teamId = "";

	/**
	 * Used for the version and API list requests and as the id that getAPIItems looks for in the
	 * team's project list.
	 */
	private String projectId = "";

	/**
	 * Normalised API name mapped to one entry per version that contains that API, in the order the
	 * versions were returned.
	 */
	private Map<String, List<DCVersionAPIDTO>> apiVersionMap;

	/**
	 * The empty map set here is replaced by the result of createDistinctAPINameMap in init.
	 */
	private Map<String, MCAPIInfoDTO> apiNameMap = new HashMap<String, MCAPIInfoDTO>();

	Gson gson;

	public DOCleverDataSource() throws DWException {
		this.init();
	}

	/**
	 * 初始化
	 * 
	 * @throws DWException
	 */
	private void init() throws DWException {
		docleverService = new DOCleverService();
		metadataCacheConverter = new MetadataCacheConverter();
		teamId = DWApplicationConfigUtils.getProperty("service.registry.teamId");
		projectId = DWApplicationConfigUtils.getProperty("service.registry.projectId");
		// With this naming policy a field such as apiName is written as api_name in the JSON that
		// getAPIItems returns.
		gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		// Both maps are built after the service, ids and Gson are set, because they call the
		// service with projectId; each one calls getVersionList again.
		this.apiVersionMap = this.createApiNameVersionMap();
		this.apiNameMap = this.createDistinctAPINameMap();
	}

	/**
	 * 取得cache的api資訊
	 * 
	 * @return
	 */
	public Map<String, MCAPIInfoDTO> getApiNameMap() {
		return apiNameMap;
	}

	/**
	 * 檢查是否存在project中，是的話，回傳，無的話，回傳空字串
	 * 
	 * @param apiName
	 * @return
	 */
	public String getAPIItems(String apiName) {
		// Stays empty when the configured project is not in the team's list or no metadata exists
		// for the name.
		String result = "";

		// 取得project List
		JSONArray projectList = this.getProjectList();

		// 存在該project
		if (this.existProject(projectList)) {
			// The whole metadata map is rebuilt on every call, which makes one item-info request
			// per version entry before the single name is looked up.
			MCAPIMetadata apiMetadata = this.createMCAPIMetadataMap().get(apiName);
			result = this.toJson(apiMetadata);
		}
		return result;
	}

	private String toJson(Object source) {
		// Returning an empty string keeps the result of getAPIItems consistent with its
		// project-missing case.
		if (source == null) {
			return "";
		} else {
			return gson.toJson(source);
		}
	}

	/**
	 * 建立各服務的metadata
	 * 
	 * @return
	 */
	private Map<String, MCAPIMetadata> createMCAPIMetadataMap() {
		Map<String, MCAPIMetadata> result = new HashMap<String, MCAPIMetadata>();

		// Walks the version lists built in init, so every version in which an API appears gets its
		// own detail request.
		for (Map.Entry<String, List<DCVersionAPIDTO>> entry : apiVersionMap.entrySet()) {
			List<DCVersionAPIDTO> versionList = entry.getValue();
			for (DCVersionAPIDTO versionAPIDTO : versionList) {
				// 取得api info
				JSONObject apiItemInfo = this.getAPIItemInfo(versionAPIDTO.getApiId(), versionAPIDTO.getVersionId());
				String apiName = MetadataCacheUtils.createAPIName(apiItemInfo.getString(DOCleverItemParam.NAME.keyName()));

				// 建立完整metadata
				MCAPIMetadata mcAPIMetadata = metadataCacheConverter.createAPIMetadata(result, apiItemInfo, versionAPIDTO);

				// An API name that occurs in several versions is overwritten, so the entry from
				// the last version processed is the one kept.
				result.put(apiName, mcAPIMetadata);
			}
		}

		return result;
	}

	/**
	 * DCVersionAPIDTO 按api name 分组
	 * 
	 * @return
	 * @throws DWException
	 */
	private Map<String, List<DCVersionAPIDTO>> createApiNameVersionMap() throws DWException {
		Map<String, List<DCVersionAPIDTO>> result = new HashMap<String, List<DCVersionAPIDTO>>();

		// 取得所有版本ID
		JSONArray versionList = this.getVersionList();
		for (Object versionObject : versionList) {
			JSONObject versionJSON = (JSONObject) versionObject;
			// The version id is sent later as a request header and kept in each DTO together with
			// the readable version name.
			String versionId = versionJSON.getString("_id");
			String versionName = versionJSON.getString("version");

			// 取得版本資訊
			JSONArray apiList = this.getAPIList(versionId);
			for (Object groupObject : apiList) {
				JSONObject groupJSON = (JSONObject) groupObject;
				// 文件類型
				if (groupJSON.getInt("type") == 1) {
					continue;
				}
				for (Object apiObject : groupJSON.getJSONArray("data")) {
					JSONObject apiJSON = (JSONObject) apiObject;

					String apiId = apiJSON.getString("_id");
					String apiName = MetadataCacheUtils.createAPIName(apiJSON.getString(DOCleverItemParam.NAME.keyName()));

					// 建立version info dto
					DCVersionAPIDTO versionAPIDTO = new DCVersionAPIDTO(versionId, apiId);
					versionAPIDTO.setApiName(apiName);
					versionAPIDTO.setMethod(apiJSON.getString(DOCleverItemParam.METHOD.keyName()));
					versionAPIDTO.setUrl(apiJSON.getString(DOCleverItemParam.URL.keyName()));
					versionAPIDTO.setVersionName(versionName);

					// 放入Map中
					List<DCVersionAPIDTO> versionAPIList = result.get(apiName);
					if (versionAPIList == null) {
						versionAPIList = new ArrayList<DCVersionAPIDTO>();
					}
					versionAPIList.add(versionAPIDTO);
					result.put(apiName, versionAPIList);
				}
			}
		}
		return result;
	}

	/**
	 * 取得project list
	 * 
	 * @return
	 */
	private JSONArray getProjectList() {
		// The response is parsed in full and its data array holds one JSON object per project of
		// the team.
		JSONObject projectResponseJSON = new JSONObject(docleverService.getProjectList(teamId));
		return projectResponseJSON.getJSONArray("data");
	}

	/**
	 * 檢查project ID是否存在設定的 project ID
	 * 
	 * @param projects
	 * @return
	 */
	private boolean existProject(JSONArray projects) {
		for (Object project : projects) {
			JSONObject projectJSON = (JSONObject) project;
			// StringUtils.equals also gives false, rather than throwing, when the configured
			// projectId is null.
			if (StringUtils.equals(projectJSON.getString("_id"), projectId)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 取得所有的API列示 從 doclever 中
	 * 
	 * @param versionId
	 *            指定版本ID
	 * @return
	 */
	private JSONArray getAPIList(String versionId) {
		JSONObject allAPIResponseJSON = new JSONObject(docleverService.getAllAPIList(projectId, versionId));
		// The group list sits one level down: the response data object holds another data array
		// whose entries are groups with a type and their own data array.
		return allAPIResponseJSON.getJSONObject("data").getJSONArray("data");
	}

	/**
	 * 取得所有的版本號列示
	 * 
	 * @return
	 * @throws DWException
	 */
	private JSONArray getVersionList() throws DWException {
		// Pages are requested from 0 upwards until a page returns an empty data array; for
		// example, pages 0 and 1 with versions and an empty page 2 give three requests.
		int page = 0;
		JSONArray result = new JSONArray();
		JSONObject versionsResponseJSON = null;

		boolean isVersionListEmpty = true;
		do {
			versionsResponseJSON = new JSONObject(docleverService.getVersionList(projectId, page));

			// A project with no version at all is an error that stops construction, since neither
			// map can be built without versions.
			if (page == 0 && versionsResponseJSON.getJSONArray("data").length() == 0) {
				log.error("project ID: " + projectId + ", 無版本信息");
				throw new DWException("project ID: " + projectId + ", 無版本信息");
			}

			// 放入版本資訊list
			JSONArray versionArray = versionsResponseJSON.getJSONArray("data");
			if (versionArray.length() > 0) {
				for (Object version : versionArray) {
					result.put(version);
				}
				isVersionListEmpty = false;
			} else {
				isVersionListEmpty = true;
			}

			// The page counter also goes up after the final empty page, but the loop condition
			// ends the loop at that point.
			page++;
		} while (!isVersionListEmpty);

		return result;
	}

	/**
	 * 取得api info
	 * 
	 * @param serviceId
	 * @param versionId
	 * @return
	 */
	private JSONObject getAPIItemInfo(String serviceId, String versionId) {
		JSONObject versionsResponseJSON = new JSONObject(docleverService.getAPIItemInfo(serviceId, versionId));
		return versionsResponseJSON.getJSONObject("data");
	}

	/**
	 * 取得map{key:apiName, value:MCAPIInfoDTO}
	 * 
	 * @return
	 * @throws DWException
	 */
	private Map<String, MCAPIInfoDTO> createDistinctAPINameMap() throws DWException {
		// 取得所有版本ID
		JSONArray versionList = this.getVersionList();

		// Unlike the version map, this keeps just one DTO for each name, holding only its name,
		// url and method.
		Map<String, MCAPIInfoDTO> result = new HashMap<String, MCAPIInfoDTO>();
		for (Object versionObject : versionList) {
			JSONObject versionJSON = (JSONObject) versionObject;
			String versionId = versionJSON.getString("_id");

			// 取得版本資訊
			JSONArray apiList = this.getAPIList(versionId);
			for (Object groupObject : apiList) {
				JSONObject groupJSON = (JSONObject) groupObject;
				// 文件類型
				if (groupJSON.getInt("type") == 1) {
					continue;
				}
				for (Object apiObject : groupJSON.getJSONArray("data")) {
					JSONObject apiJSON = (JSONObject) apiObject;

					String apiName = MetadataCacheUtils.createAPIName(apiJSON.getString(DOCleverItemParam.NAME.keyName()));

					MCAPIInfoDTO dto = new MCAPIInfoDTO();
					dto.setApiName(apiName);
					dto.setUrl(apiJSON.getString(DOCleverItemParam.URL.keyName()));
					dto.setMethod(apiJSON.getString(DOCleverItemParam.METHOD.keyName()));

					// When the same name occurs in more than one version, the DTO from the last
					// version in the list wins.
					result.put(apiName, dto);
				}
			}
		}
		return result;
	}

}
