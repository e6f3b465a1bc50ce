/*
 * Turns one API item JSON object into an MCAPIMetadata record for one version, using the item's
 * name, project, group, method, url, remark and its param array. createAPIMetadata fills the
 * top-level fields, then createDataMetadata builds a request plus success and failure responses
 * from param entries 0 and 1. Body entries become MCBody trees through the mutual recursion of
 * setBody and createBody. Param entry 0 supplies request headers, query params, request body and
 * success output; entry 1 supplies the headers of both responses and the failure output.
 */
package com.drarenor.app.registry;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.registry.data.DCVersionAPIDTO;
import com.drarenor.app.registry.data.MCAPIMetadata;
import com.drarenor.app.registry.data.MCAppVersionInfo;
import com.drarenor.app.registry.data.MCBody;
import com.drarenor.app.registry.data.MCDataMetadata;
import com.drarenor.app.registry.data.MCHeader;
import com.drarenor.app.registry.data.MCQueryParam;
import com.drarenor.app.registry.data.MCRequest;
import com.drarenor.app.registry.data.MCResponse;
import com.drarenor.app.registry.data.MCText;
import com.drarenor.app.registry.enumeration.DOCleverItemParam;
import com.drarenor.app.registry.enumeration.DOCleverItemType;
import com.drarenor.app.registry.utils.MetadataCacheUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetadataCacheConverter {
	/**
	 * Builds the record for apiItemData under versionAPIDTO's version name; if apiMetadataMap
	 * already has an entry under the same derived API name, the new version info joins that
	 * entry's version list instead of a fresh one.
	 */
	public MCAPIMetadata createAPIMetadata(Map<String, MCAPIMetadata> apiMetadataMap, JSONObject apiItemData, DCVersionAPIDTO versionAPIDTO) {
		MCAPIMetadata mcAPIMetadata = new MCAPIMetadata();
		String apiName = MetadataCacheUtils.createAPIName(apiItemData.getString(DOCleverItemParam.NAME.keyName()));
		
		mcAPIMetadata.setApiName(apiName);
		mcAPIMetadata.setAppName(apiItemData.getJSONObject(DOCleverItemParam.PROJECT.keyName()).getString(DOCleverItemParam.NAME.keyName()));
		mcAPIMetadata.setMethod(apiItemData.getString(DOCleverItemParam.METHOD.keyName()));
		// The URL is the configured local.host value with the item's path appended as plain text,
		// e.g. "host:8080" + "/orders" gives "host:8080/orders".
		String localHost = DWApplicationConfigUtils.getProperty("local.host");
		mcAPIMetadata.setUrl(localHost + apiItemData.getString(DOCleverItemParam.URL.keyName()));
		mcAPIMetadata.setCategory(apiItemData.getJSONObject(DOCleverItemParam.GROUP.keyName()).getString(DOCleverItemParam.NAME.keyName()));
		
		// All three language fields carry the same untranslated item name; the remark below
		// follows the same pattern.
		MCText description = new MCText();
		description.setZh_CN(apiItemData.getString(DOCleverItemParam.NAME.keyName()));
		description.setZh_TW(apiItemData.getString(DOCleverItemParam.NAME.keyName()));
		description.setEn(apiItemData.getString(DOCleverItemParam.NAME.keyName()));
		mcAPIMetadata.setDescription(description);
		
		MCText remark = new MCText();
		remark.setZh_CN(apiItemData.getString(DOCleverItemParam.REMARK.keyName()));
		remark.setZh_TW(apiItemData.getString(DOCleverItemParam.REMARK.keyName()));
		remark.setEn(apiItemData.getString(DOCleverItemParam.REMARK.keyName()));
		mcAPIMetadata.setRemark(remark);
		
		MCAppVersionInfo mcAppVersionInfo = new MCAppVersionInfo(versionAPIDTO.getVersionName());
		mcAppVersionInfo.setDataMetadata(this.createDataMetadata(apiItemData));
		
		List<MCAppVersionInfo> appVersionInfo = new ArrayList<>();
		
		// Reusing the list that the existing entry's getAppVersionInfo returns keeps earlier
		// versions, so converting a second version of "orders" yields a list of two.
		if(apiMetadataMap.containsKey(apiName))
			appVersionInfo = apiMetadataMap.get(apiName).getAppVersionInfo();
		
		appVersionInfo.add(mcAppVersionInfo);
		mcAPIMetadata.setAppVersionInfo(appVersionInfo);
		
		return mcAPIMetadata;
	}
	
	/**
	 * Returns a request and two responses that all have empty lists when either param entry is
	 * absent; otherwise fills them in request, success, failure order.
	 */
	private MCDataMetadata createDataMetadata(JSONObject apiItemData) {
		MCResponse responseSuccess = this.createResponse();
		MCResponse responseFailed = this.createResponse();
		MCRequest request = this.createRequest();
		
		if (!this.existParam(apiItemData)) {
			return new MCDataMetadata(request, responseSuccess, responseFailed);
		}
		
		this.setRequest(request, apiItemData);
		this.setResponseSuccess(responseSuccess, apiItemData);
		this.setResponseFailed(responseFailed, apiItemData);
		
		return new MCDataMetadata(request, responseSuccess, responseFailed);
	}
	
	private MCRequest createRequest() {
		MCRequest request = new MCRequest();
		request.setHeader(new ArrayList<MCHeader>());
		request.setQueryParam(new ArrayList<MCQueryParam>());
		request.setBody(new ArrayList<MCBody>());
		
		return request;
	}
	
	private MCResponse createResponse() {
		MCResponse response = new MCResponse();
		response.setHeader(new ArrayList<MCHeader>());
		response.setBody(new ArrayList<MCBody>());
		
		return response;
	}
	
	/**
	 * Reads headers and query params from param entry 0 first, so they are kept even when that
	 * entry has no body info.
	 */
	private void setRequest(MCRequest request, JSONObject apiItemData) {
		List<MCBody> mcBodys = request.getBody();
		JSONObject apiParamJSON = apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).getJSONObject(0);
		JSONArray headers = apiParamJSON.getJSONArray(DOCleverItemParam.HEADER.keyName());
		JSONArray queryParams = apiParamJSON.getJSONArray(DOCleverItemParam.QUERY_PARAM.keyName());
		
		this.setHeaders(request.getHeader(), headers);
		this.setQueryParams(request.getQueryParam(), queryParams);
		
		if(apiParamJSON.isNull(DOCleverItemParam.BODY_INFO.keyName()))
			return;
		
		// Only the rawJSON array inside body info is read; each element becomes one top-level
		// request body field.
		JSONArray bodys = apiParamJSON.getJSONObject(DOCleverItemParam.BODY_INFO.keyName()).getJSONArray(DOCleverItemParam.RAW_JSON.keyName());
		
		for(int i = 0; i < bodys.length(); i++) {
			mcBodys.add(this.setBody((JSONObject) bodys.get(i)));
		}
	}
	
	private void setQueryParams(List<MCQueryParam> mcQueryParams, JSONArray queryParams) {
		// Every query param is recorded as required (true), with its remark copied into all three
		// languages.
		for (Object queryParamObject : queryParams) {
			JSONObject queryParamJSON = (JSONObject) queryParamObject;
			MCText queryParamRemark = new MCText();
			queryParamRemark.setZh_CN(queryParamJSON.getString(DOCleverItemParam.REMARK.keyName()));
			queryParamRemark.setZh_TW(queryParamJSON.getString(DOCleverItemParam.REMARK.keyName()));
			queryParamRemark.setEn(queryParamJSON.getString(DOCleverItemParam.REMARK.keyName()));
			MCQueryParam queryParam = new MCQueryParam(queryParamJSON.getString(DOCleverItemParam.NAME.keyName()), true, queryParamRemark);
			mcQueryParams.add(queryParam);
		}
	}
	
	/**
	 * For an array type, only the first data element describes the items: if it is an object, its
	 * own data entries become child fields and the type is object, otherwise the item's type name
	 * is used; isArray is then set. For any other type, every data element becomes a child field.
	 * A null data value leaves the body built by createBody without children.
	 */
	private MCBody setBody(JSONObject bodyJSON) {
		MCBody result = this.createBody(bodyJSON);
		
		if(bodyJSON.isNull(DOCleverItemParam.DATA.keyName()))
			return result;
		
		JSONArray bodyArray = bodyJSON.getJSONArray(DOCleverItemParam.DATA.keyName());
		
		if(MetadataCacheUtils.isArray(bodyJSON.getInt(DOCleverItemParam.TYPE.keyName()))) {
			// Assumes a non-empty data array; any elements after the first are ignored.
			JSONObject subBody = bodyArray.getJSONObject(0);
			
			if(MetadataCacheUtils.isObject(subBody.getInt(DOCleverItemParam.TYPE.keyName()))) {
				result.setField(new ArrayList<MCBody>());
				result.setDataType(DOCleverItemType.OBJECT.getName());
			
				for(Object object:subBody.getJSONArray(DOCleverItemParam.DATA.keyName())) {
					result.getField().add(this.setBody((JSONObject)object));
				}
			} else {
				result.setDataType(MetadataCacheUtils.getTypeName(subBody.getInt(DOCleverItemParam.TYPE.keyName())));
			}
			
			result.setIsArray(true);
		} else {
			result.setField(new ArrayList<MCBody>());
			
			for(Object object:bodyArray) {
				result.getField().add(this.setBody((JSONObject)object));
			}	
		}
		
		return result;
	}
	
	/**
	 * Description comes from the remark and the remark text from the mock value; the field is
	 * required only when must equals 1.
	 */
	private MCBody createBody(JSONObject bodyJSON) {
		String remark = bodyJSON.getString(DOCleverItemParam.REMARK.keyName());
		if(MetadataCacheUtils.isBussinessKey(remark)) {}
		
		MCText descriptionText = new MCText();
		descriptionText.setZh_CN(remark);
		descriptionText.setZh_TW(remark);
		descriptionText.setEn(remark);
		
		String mock = bodyJSON.getString(DOCleverItemParam.MOCK.keyName());
		MCText remarkText = new MCText();
        remarkText.setZh_CN(mock);
        remarkText.setZh_TW(mock);
        remarkText.setEn(mock);
		
		MCBody result = new MCBody(bodyJSON.getString(DOCleverItemParam.NAME.keyName()),
								   MetadataCacheUtils.getTypeName(bodyJSON.getInt(DOCleverItemParam.TYPE.keyName())),
								   (bodyJSON.getInt(DOCleverItemParam.MUST.keyName()) == 1 ? true : false));
		
		result.setDescription(descriptionText);
		result.setRemark(remarkText);
		
		// A remark recognised as a date overrides the numeric type with the date type and rewrites
		// remarkText through setDateFormat.
		if(MetadataCacheUtils.isDateType(remark)) {
			result.setDataType(DOCleverItemType.DATE.getName());
			MetadataCacheUtils.setDateFormat(remarkText, remark);
		}
		result.setIsBusinesskey(MetadataCacheUtils.isBussinessKey(remark));
		
		return result;
	}
	
	/**
	 * Output fields come from param entry 0, but headers come from entry 1 via setResponseHeader,
	 * and they are added before the null check so they survive a missing output.
	 */
	private void setResponseSuccess(MCResponse response, JSONObject apiItemData) {
		List<MCBody> mcBodys = response.getBody();
		JSONObject apiParamJSON = apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).getJSONObject(0);
		JSONArray responses;
		
		this.setResponseHeader(response, apiItemData);
		
		if(apiParamJSON.isNull(DOCleverItemParam.OUT_PARAM.keyName()))
			return;
		
		responses = apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).getJSONObject(0).getJSONArray(DOCleverItemParam.OUT_PARAM.keyName());
		
		for(int i = 0; i < responses.length(); i++) {
			mcBodys.add(this.setBody((JSONObject) responses.get(i)));
		}
	}
	
	/**
	 * Same steps as the success response, but the output fields are read from param entry 1.
	 */
	private void setResponseFailed(MCResponse response, JSONObject apiItemData) {
		List<MCBody> mcBodys = response.getBody();
		JSONObject apiParamJSON = apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).getJSONObject(1);
		JSONArray responseBody;
		
		this.setResponseHeader(response, apiItemData);
		
		if(apiParamJSON.isNull(DOCleverItemParam.OUT_PARAM.keyName()))
			return;
		
		responseBody = apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).getJSONObject(1).getJSONArray(DOCleverItemParam.OUT_PARAM.keyName());
		
		for(int i = 0; i < responseBody.length(); i++) {
			mcBodys.add(this.setBody((JSONObject) responseBody.get(i)));
		}
	}
	
	/**
	 * Both responses read their headers from param entry 1, so each receives its own copy of the
	 * same header entries.
	 */
	private void setResponseHeader(MCResponse response, JSONObject apiItemData) {
		JSONObject apiParamJSON = apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).getJSONObject(1);
		JSONArray headers = apiParamJSON.getJSONArray(DOCleverItemParam.HEADER.keyName());
		
		this.setHeaders(response.getHeader(), headers);
	}
	
	/**
	 * True only when both entries 0 and 1 are non-null; org.json treats an index past the end as
	 * null, so a param array with fewer than two entries counts as missing.
	 */
	private boolean existParam(JSONObject apiItemData) {
		return apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).isNull(0) 
				|| apiItemData.getJSONArray(DOCleverItemParam.PARAM.keyName()).isNull(1)
				? false : true;
	}
	
	/**
	 * Every header is marked true and uses its remark as the description in all three languages.
	 */
	private void setHeaders(List<MCHeader> mcHeaders, JSONArray headers) {
		for(Object headerObject : headers) {
			JSONObject headerJSON = (JSONObject)headerObject;
			MCText descriptionText = new MCText();
			descriptionText.setZh_CN(headerJSON.getString(DOCleverItemParam.REMARK.keyName()));
			descriptionText.setZh_TW(headerJSON.getString(DOCleverItemParam.REMARK.keyName()));
			descriptionText.setEn(headerJSON.getString(DOCleverItemParam.REMARK.keyName()));
			MCHeader header = new MCHeader(headerJSON.getString(DOCleverItemParam.NAME.keyName()), true, descriptionText);
			mcHeaders.add(header);
		}
	}
}
