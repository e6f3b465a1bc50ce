/*
 * Holds everything a collector needs to fetch usage details for a data source. This covers one
 * details query URL per area, the query parameters and HTTP method, and the pluggable pieces: a
 * detail consumer, a details collector, a header supplier, a request-base supplier and a response
 * wrapper. Areas are matched without regard to case, so "PROD" and "prod" resolve to the same URL.
 * Header suppliers are bound to an area only when they are requested.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.KVQueryParams;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpResponseDataWrapper;
import com.drarenor.app.cloud.resources.indicator.collector.AbstractDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.CollectorDeatilsConsume;
import com.drarenor.app.cloud.resources.indicator.collector.CollectorHttpRequestBaseSupplier;
import com.drarenor.app.cloud.resources.indicator.collector.DapCollectorHttpHeaderSupplier;
import com.drarenor.app.service.restful.DWRequestMethod;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * 数据收集相关信息
 */
public class DataCollectionInfo {

	/**
	 * 区域和明细查询URI的映射
	 */
	private Map<String, String> areaDetailsQueryUrlMap = new TreeMap<>(String::compareToIgnoreCase);
	/**
	 * 查询参数
	 */
	private KVQueryParams queryParams;
	/**
	 * Http请求方式
	 */
	private DWRequestMethod method;
	/**
	 * The field is public and also has a getter and setter, so code can reach it by either route.
	 */
	public CollectorDeatilsConsume deatilsConsume;

	private AbstractDetailsCollector detailsCollector;

	private DapCollectorHttpHeaderSupplier collectorHttpHeaderSupplier;

	private CollectorHttpRequestBaseSupplier httpRequestBaseSupplier;

	public HttpResponseDataWrapper<Map<String, Object>> responseDataWrapper;

	public KVQueryParams getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(KVQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	public DWRequestMethod getMethod() {
		return method;
	}

	public void setMethod(DWRequestMethod method) {
		this.method = method;
	}

	public CollectorDeatilsConsume getDeatilsConsume() {
		return deatilsConsume;
	}

	public void setDeatilsConsume(CollectorDeatilsConsume deatilsConsume) {
		this.deatilsConsume = deatilsConsume;
	}

	/**
	 * Lookup ignores case because of the map's comparator, so "Paas" finds a URL stored under
	 * "paas". It returns null when no URL was registered for that area.
	 */
	public String getDetailsQueryUrl(String area) {
		return this.areaDetailsQueryUrlMap.get(area);
	}

	/**
	 * Returns a read-only view rather than a copy, so later setDetailsQueryUrl calls show through
	 * it. Iteration is in case-insensitive alphabetical order of area.
	 */
	public Map<String, String> getAllDetailsQueryUrl() {
		return Collections.unmodifiableMap(this.areaDetailsQueryUrlMap);
	}

	/**
	 * Keys that differ only in case count as duplicates. For example, put("PaaS", a) then
	 * put("paas", b) leaves one entry, with the key "PaaS" and the value b.
	 */
	public void setDetailsQueryUrl(String area, String detailsQueryUrl) {
		this.areaDetailsQueryUrlMap.put(area, detailsQueryUrl);
	}

	public HttpResponseDataWrapper<Map<String, Object>> getResponseDataWrapper() {
		return responseDataWrapper;
	}

	public void setResponseDataWrapper(HttpResponseDataWrapper<Map<String, Object>> responseDataWrapper) {
		this.responseDataWrapper = responseDataWrapper;
	}

	/**
	 * Returns null if no header supplier was set. Otherwise it returns a lazy supplier bound to
	 * this area. That supplier reads the field each time get() runs, so a header supplier replaced
	 * later also affects suppliers already handed out.
	 */
	public Supplier<Map<String, String>>  getHttpHeaderSupplier(String area) {
		return (this.collectorHttpHeaderSupplier == null) ? null :
			() -> this.collectorHttpHeaderSupplier.getSupplier(area);
	}

	public void setHttpHeaderSupplier(DapCollectorHttpHeaderSupplier httpHeaderSupplier){
		this.collectorHttpHeaderSupplier = httpHeaderSupplier;
	}

	public CollectorHttpRequestBaseSupplier getHttpRequestBaseSupplier(){
		return this.httpRequestBaseSupplier;
	}

	public void setHttpRequestBaseSupplier(CollectorHttpRequestBaseSupplier httpRequestBaseSupplier){
		this.httpRequestBaseSupplier = httpRequestBaseSupplier;
	}

	public AbstractDetailsCollector getDetailsCollector(){
		return this.detailsCollector;
	}

	public void setDetailsCollector(AbstractDetailsCollector detailsWriter){
		this.detailsCollector = detailsWriter;
	}

}
