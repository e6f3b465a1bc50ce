/*
 * Keeps a table from method name to candidate methods for each registered header, and resolves a
 * service location against it. The afterRegister hook replaces a group's tables with those of its
 * new headers. searchAPI picks the group's header by service name, then finds the method through
 * the match processors.
 */
package com.drarenor.app.container.local;

import com.drarenor.app.container.DWAbstractHeaderRepository;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWMethodMatchProcessor;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.DWSimpleServiceLocationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本机模式下的标头仓库
 *
 */
public class DWLocalHeaderRepository extends DWAbstractHeaderRepository<DWHeader, DWSimpleServiceLocationInfo> {

	/** Key: 标头资讯 , Value: 该服务的方法表 */
	private Map<DWHeader, Map<String, List<DWMethod>>> methodMap;

	public DWLocalHeaderRepository() {
		this.methodMap = new HashMap<DWHeader, Map<String, List<DWMethod>>>();
	}

	@Override
	protected void afterRegister(String groupName, List<DWHeader> headers, List<DWHeader> oldHeaders) {
		createMethodMap(groupName, headers);
	}
	
	private void createMethodMap(String groupName, List<DWHeader> headers) {
		// Entries whose header module name equals the group are dropped first, so headers left out
		// of a re-registered group no longer resolve.
		this.methodMap.entrySet().removeIf(item -> groupName.equals(item.getKey().getModuleName()));
		headers.forEach(header -> methodMap.put(header, header.getDWMethods()));
	}

	@Override
	protected DWTargetAPI searchAPI(DWSimpleServiceLocationInfo locationInfo) {
		DWHeader header = getHeaders(locationInfo.getGroup()).stream()
				.filter(h -> h.getServiceName().equals(locationInfo.getServiceName()))
				.findFirst().orElse(null);

		if (header == null) return DWTargetAPI.createInvalidAPI();
		
		DWMethod method = null;
		Map<String, List<DWMethod>> methodMaps = this.methodMap.get(header);
		
		if (methodMaps != null) {
			// Processors run in order on the header's table. The search stops at the first
			// processor after which a method accepting the parameters exists. Otherwise method
			// stays null and the returned API carries a null method.
			for (DWMethodMatchProcessor matchProcessor: this.matchProcessors) {
				matchProcessor.process(methodMaps, locationInfo);
				List<DWMethod> methodList = methodMaps.get(locationInfo.getMethodName());
				if (methodList != null) {
					method = methodList.stream().filter(m -> m.isMatch(locationInfo.getParameters()))
							.findFirst().orElse(null);
					if (method != null) break;
				}
			}
		}

		return new DWTargetAPI(header, method);
	}
}
