/*
 * Holds developer service definitions grouped by name, loaded from DWDeveloperServiceDefiner at
 * construction and on each refresh. A header's module name selects the group. Within the group,
 * the entry whose interface type is identical to the header's service type supplies the service
 * instance. Refreshing any module reloads the whole map.
 */
package com.drarenor.app.container.local.developer;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWServiceRepository;
import com.drarenor.app.container.local.developer.definer.DWDeveloperServiceDefiner;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * Developer 本机模式下的服务仓库
 *
 */
public class DWDeveloperServiceRepository implements DWServiceRepository {

	/** 服务信息资料 */
	protected Map<String, List<DWServiceInfo>> services;

	/** 预设的建构子 */
	public DWDeveloperServiceRepository() {
		// If the definer fails here, the exception is printed and services stays null.
		this.initialize();
	}

	@Override
	public DWService getService(DWHeader header, DWMethod method) throws Exception {
		DWServiceInfo serviceInfo = getServiceInfo(header);
		// No matching service info yields null rather than an exception.
		if (serviceInfo == null) return null;		
		return serviceInfo.getInstance();
	}

	@Override
	public Map<String, List<DWServiceInfo>> getServiceInfos() {
		return services;
	}

	@Override
	public List<DWServiceInfo> getServiceInfos(String groupName) {
		return services.get(groupName);
	}

	@Override
	public DWServiceInfo getServiceInfo(String groupName, String serviceName) {
		List<DWServiceInfo> list = services.get(groupName);
		if (list == null)
			return null;
		// Matches on the interface's simple name, so two interfaces with the same simple name in
		// one group resolve to the first one listed.
		return list.stream()
					.filter(s -> s.getInterfaceType().getSimpleName().equals(serviceName))
					.findFirst().orElse(null);
	}

	/**
	 * 跟传入的 header 的服务类型和群组名称比对，回传第一笔相同者
	 *
	 * @param header 标头资料，在群组层级中尝试搜寻相同类型的服务实体类
	 *
	 * @return 回传相同服务类型的第一笔服务实体类资料
	 */
	private DWServiceInfo getServiceInfo(DWHeader header) {

		DWServiceInfo targetServiceInfo = null;
		List<DWServiceInfo> moduleServices;
		String moduleName = header.getModuleName();

		moduleServices = this.services.get(moduleName);

		if (moduleServices != null) {
			for (DWServiceInfo serviceInfo : moduleServices) {
				// Class objects are compared by reference, so the types must be the very same
				// class, not a subtype.
				if (serviceInfo.getInterfaceType() == header.getServiceType()) {
					targetServiceInfo = serviceInfo;
					break;
				}
			}
		}

		return targetServiceInfo;
	}

	/**
	 * 初始化服务仓库功能<br>
	 * 由 DWDeveloperServiceDefiner 回传服务资料仓库表，内含群组名称与对应服务资料列表的关系
	 */
	private void initialize() {
		Map<String, List<DWServiceInfo>> importServices;

		try {
			DWDeveloperServiceDefiner definer = new DWDeveloperServiceDefiner();
			importServices = definer.getDeveloperServices();
			this.services = importServices;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void refresh(String moduleName) throws Exception {
		this.initialize();
	}
}
