/*
 * Turns a group's service interfaces into headers, each named by the interface's simple name, and
 * registers them. Implementation classes pass straight through to service registration. Both steps
 * go through the superclass, which is constructed with the header and service repositories.
 */
package com.drarenor.app.container.local;

import com.drarenor.app.container.DWAbstractServiceDefinitionParser;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.module.DWServiceInfo;

import java.util.List;
import java.util.stream.Collectors;

public class DWSimpleServiceParser extends DWAbstractServiceDefinitionParser<DWHeader> {

	public DWSimpleServiceParser(DWLocalHeaderRepository localHeaderRepository, DWLocalServiceRepository serviceRepository) {
		super(localHeaderRepository, serviceRepository);
	}

	@Override
	public void parseInterface(String groupName, List<Class<?>> interfaceClassList) {

		List<DWHeader> headers = interfaceClassList.stream()
				.map(clazz -> new DWHeader(groupName, clazz.getSimpleName(), clazz)).collect(Collectors.toList());

		super.registerHeader(groupName, headers);
	}

	@Override
	public void parseImplementation(String groupName, List<DWServiceInfo> implementationClassList) {
		super.registerService(groupName, implementationClassList);
	}
}
