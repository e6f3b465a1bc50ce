/*
 * Base for parsers that feed parsed service definitions into a header registry and a service
 * registry. The two public parse methods reject a null map, then pass each module name and its
 * list to the per-module parseInterface and parseImplementation overloads. Those overloads can
 * store their results through registerHeader and registerService, which pass straight to the
 * registries given to the constructor.
 */
package com.drarenor.app.container;

import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWServiceDefinitionParser;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DWServiceDefinitionParser 實作範例
 */
public abstract class DWAbstractServiceDefinitionParser<H extends DWHeader> implements DWServiceDefinitionParser {

	public DWAbstractServiceDefinitionParser(DWHeaderRegistry<H> headerRepository, DWServiceRegistry serviceRepository) {
		this.headerRepository = headerRepository;
		this.serviceRepository = serviceRepository;
	}

	protected DWHeaderRegistry<H> headerRepository;
	protected DWServiceRegistry serviceRepository;

	@Override
	public void parseInterface(Map<String, List<Class<?>>> interfaceClassList) {
		Objects.requireNonNull(interfaceClassList);
		// Each map entry becomes one per-module call, so an empty map registers nothing.
		interfaceClassList.forEach(this::parseInterface);
	}

	@Override
	public void parseImplementation(Map<String, List<DWServiceInfo>> implementationClassList) {
		Objects.requireNonNull(implementationClassList);
		implementationClassList.forEach(this::parseImplementation);
	}

	/**
	 * 儲存Header
	 *
	 * @param groupName Module Name
	 * @param headers   Headers
	 */
	protected void registerHeader(String groupName, List<H> headers) {
		// The module name is the registry key, so headers are stored per module.
		headerRepository.register(groupName, headers);
	}

	/**
	 * 儲存Service
	 *
	 * @param groupName Module Name
	 * @param services  Services
	 */
	protected void registerService(String groupName, List<DWServiceInfo> services) {
		serviceRepository.register(groupName, services);
	}
}
