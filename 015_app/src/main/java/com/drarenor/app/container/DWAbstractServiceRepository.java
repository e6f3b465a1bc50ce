/*
 * Keeps service infos per group and resolves a header to a service instance by matching the
 * header's service interface against the interface types registered under the header's module
 * name. register replaces a group's list with a copy, and readers get copies as well.
 */
package com.drarenor.app.container;

import com.drarenor.app.module.DWServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务仓库的基类: 按群组保存服务信息, 以 Header 的服务接口找出服务实作的实例
 *
 * @param <H> Header 类型
 */
public abstract class DWAbstractServiceRepository<H extends DWHeader> implements DWServiceRepository, DWServiceRegistry {

	/** Key: 群组名称, Value: 该群组的服务信息 */
	protected Map<String, List<DWServiceInfo>> services = new ConcurrentHashMap<>();

	@Override
	public void register(String groupName, List<DWServiceInfo> groupServices) {
		// Null registers an empty group, and the copy keeps later changes to the caller's list out
		// of the map.
		this.services.put(groupName, (groupServices == null) ? new ArrayList<>() : new ArrayList<>(groupServices));
	}

	@Override
	public Object getService(DWHeader header, DWMethod method) throws Exception {
		// The group key is the header's module name; a module with nothing registered gives null.
		List<DWServiceInfo> groupServices = this.services.get(header.getModuleName());
		if (groupServices == null) {
			return null;
		}
		for (DWServiceInfo serviceInfo : groupServices) {
			// Interface types are compared with ==, so a match needs the very same Class object,
			// loaded by the same class loader; the first match wins, and getInstance builds the
			// instance on first use.
			if (serviceInfo.getInterfaceType() == header.getServiceType()) {
				return serviceInfo.getInstance();
			}
		}
		return null;
	}

	@Override
	public Map<String, List<DWServiceInfo>> getServiceInfos() {
		// A shallow copy: the map is new, but the lists in it are the stored ones.
		return new HashMap<>(this.services);
	}

	@Override
	public List<DWServiceInfo> getServiceInfos(String groupName) {
		List<DWServiceInfo> groupServices = this.services.get(groupName);
		return (groupServices == null) ? new ArrayList<>() : new ArrayList<>(groupServices);
	}

	@Override
	public DWServiceInfo getServiceInfo(String groupName, String serviceName) {
		// Matches by the interface's simple name, so interfaces with the same simple name in
		// different packages resolve to whichever was registered first.
		return this.getServiceInfos(groupName).stream()
				.filter(s -> s.getInterfaceType().getSimpleName().equals(serviceName))
				.findFirst().orElse(null);
	}

	/**
	 * 服务信息由服务查找处理器经解析器重新注册, 仓库本身不需另外重载
	 */
	@Override
	public void refresh(String groupName) throws Exception {
	}
}
