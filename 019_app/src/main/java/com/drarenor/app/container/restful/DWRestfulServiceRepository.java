/*
 * Supplies services as proxies built with a DWRestfulProxy for the service type named in a request
 * header, and keeps no service catalogue, so every info query comes back empty or null. Only one
 * instance may be constructed, and getInstance then returns it.
 */
package com.drarenor.app.container.restful;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWServiceRepository;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.module.utils.DWProxyUtils;
import com.drarenor.app.service.DWService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DWRestfulServiceRepository implements DWServiceRepository {
	private static DWRestfulServiceRepository _singleton;

	/**
	 * Records the first instance; constructing a second one throws, so callers must build exactly
	 * one before relying on getInstance.
	 */
	public DWRestfulServiceRepository() throws Exception {
		if (_singleton != null)
			throw new Exception("The shingleton instance is exist, you can't initiate this class twice!");

		_singleton = this;
	}

	/**
	 * Returns null until the constructor has run.
	 */
	public static DWRestfulServiceRepository getInstance() {
		return _singleton;
	}

	@Override
	public DWService getService(DWHeader header, DWMethod method) throws Exception {
		DWService service = null;
		// The proxy's type comes only from header.getServiceType(); the method argument is not
		// consulted.
		service = (DWService) DWProxyUtils.createProxy(header.getServiceType(), new DWRestfulProxy(service));
		return service;
	}

	@Override
	public Map<String, List<DWServiceInfo>> getServiceInfos() {
		return Collections.<String, List<DWServiceInfo>>emptyMap();
	}

	@Override
	public List<DWServiceInfo> getServiceInfos(String groupName) {
		return Collections.<DWServiceInfo>emptyList();
	}

	@Override
	public DWServiceInfo getServiceInfo(String groupName, String serviceName) {
		// No lookup is done, so every group and service name yields null.
		return null;
	}

	@Override
	public void refresh(String moduleName) throws Exception {}
}
