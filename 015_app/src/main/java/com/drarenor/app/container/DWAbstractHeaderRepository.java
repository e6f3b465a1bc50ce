/*
 * Keeps service headers per group and answers API lookups for only one kind of location info.
 * register replaces a group's whole header list with a copy and passes both the new and the
 * previous list to afterRegister. getAPI tests the location info against the type argument L,
 * resolved once in the constructor, and hands matching ones to the subclass's searchAPI. The
 * header map is concurrent and readers get copies, so a register running beside a read does not
 * change a list already handed out.
 */
package com.drarenor.app.container;

import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.GenericTypeResolver;

/**
 * Header 仓库的基类: 按群组保存 Header; 只回答其位置信息类型 L 的查找, 其他类型的位置信息回传 null.
 *
 * @param <H> Header 类型
 * @param <L> 本仓库处理的服务位置信息类型
 */
public abstract class DWAbstractHeaderRepository<H extends DWHeader, L extends DWServiceLocationInfo>
		implements DWHeaderRepository, DWHeaderRegistry<H> {

	protected Log log = LogFactory.getLog(this.getClass());

	/** Key: 群组名称, Value: 该群组的 Header */
	protected Map<String, List<H>> headers = new ConcurrentHashMap<>();

	/** 方法比对处理器, 预设只有一个不调整方法表的处理器 */
	protected List<DWMethodMatchProcessor> matchProcessors = new ArrayList<>(
			Collections.singletonList((methodMap, locationInfo) -> { }));

	private final Class<?> locationInfoType;

	protected DWAbstractHeaderRepository() {
		// Reads L from the concrete subclass's generic declaration, so a subclass declared with
		// <SomeHeader, SomeLocationInfo> yields SomeLocationInfo; when it cannot be resolved, as
		// for a raw subclass, the base DWServiceLocationInfo is used and getAPI accepts any
		// location info.
		Class<?>[] types = GenericTypeResolver.resolveTypeArguments(this.getClass(), DWAbstractHeaderRepository.class);
		this.locationInfoType = (types == null || types[1] == null) ? DWServiceLocationInfo.class : types[1];
	}

	@Override
	public void register(String groupName, List<H> groupHeaders) {
		// The caller's list is copied so its later changes do not reach the repository, and null
		// registers an empty group instead of removing it.
		List<H> newHeaders = (groupHeaders == null) ? new ArrayList<>() : new ArrayList<>(groupHeaders);
		log.info("Register headers of group " + groupName + ", count=" + newHeaders.size());
		// put swaps the group's list in one step and returns the previous list, or null on the
		// first registration, which afterRegister receives as oldHeaders.
		List<H> oldHeaders = this.headers.put(groupName, newHeaders);
		this.afterRegister(groupName, newHeaders, oldHeaders);
	}

	/**
	 * 注册一个群组的 Header 之后调用
	 */
	protected abstract void afterRegister(String groupName, List<H> headers, List<H> oldHeaders);

	/**
	 * 依位置信息找出 API
	 */
	protected abstract DWTargetAPI searchAPI(L locationInfo);

	@Override
	public List<DWHeader> getAllHeader() {
		List<DWHeader> result = new ArrayList<>();
		// Gathers the headers of every group into one new list, in the map's iteration order,
		// which ConcurrentHashMap does not fix.
		this.headers.values().forEach(result::addAll);
		return result;
	}

	@Override
	public List<DWHeader> getHeaders(String groupName) {
		// A null group name is checked here because ConcurrentHashMap.get throws on a null key; an
		// unknown group yields an empty list.
		List<H> groupHeaders = (groupName == null) ? null : this.headers.get(groupName);
		return (groupHeaders == null) ? new ArrayList<>() : new ArrayList<>(groupHeaders);
	}

	@Override
	public DWHeader getHeader(String groupName, String serviceName) {
		// Returns the first header of the group whose service name equals serviceName, or null
		// when none matches.
		return this.getHeaders(groupName).stream()
				.filter(h -> h.getServiceName().equals(serviceName))
				.findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public DWTargetAPI getAPI(DWServiceLocationInfo locationInfo) {
		// isInstance is false for null, so a null location info also returns null without reaching
		// searchAPI; this test is what makes the unchecked cast below hold.
		if (!this.locationInfoType.isInstance(locationInfo)) {
			return null;
		}
		return this.searchAPI((L) locationInfo);
	}

	/**
	 * Header 由服务查找处理器经解析器重新注册, 仓库本身不需另外重载
	 */
	@Override
	public void refresh(String groupName) throws Exception {
	}
}
