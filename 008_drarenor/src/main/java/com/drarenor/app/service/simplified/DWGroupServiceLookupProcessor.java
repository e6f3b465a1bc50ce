/*
 * Discovers service interfaces and implementations on the class path, grouped by group name, and
 * hands both maps to every parser given to the constructor. process() scans interfaces first and
 * logs each one with a running number across all groups. It then scans implementations,
 * registering each group with the resource manager. Both maps can be extended by the optional
 * "commons" maps set through the setters, which must be set before process() runs.
 */
package com.drarenor.app.service.simplified;

import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWAbstractServiceProcessor;
import com.drarenor.app.service.DWServiceDefinitionParser;
import com.drarenor.app.service.simplified.utils.DWGroupServiceImplementationScanHelper;
import com.drarenor.app.service.simplified.utils.DWGroupServiceInterfaceScanHelper;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWGroupServiceLookupProcessor extends DWAbstractServiceProcessor{

	private static Log log = LogFactory.getLog(DWGroupServiceLookupProcessor.class);
	
	/**
	 * Optional extra entries merged into the scan result by putAll, so a key that is also scanned
	 * replaces the scanned group's whole list rather than adding to it.
	 */
	private Map<String, List<Class<?>>> commonsInterfaces;
	private Map<String, List<DWServiceInfo>> commonsImplements;
	private DWSimplifiedResourceManager resourceManager;
	
	public DWGroupServiceLookupProcessor(List<DWServiceDefinitionParser> parsers, DWSimplifiedResourceManager resourceManager) {
		super(parsers);
		this.resourceManager = resourceManager;
	}

	@Override
	public void process() {
		
		log.info("DWGroupServiceLookupProcessor start to search DWService...");
		
		DWGroupServiceInterfaceScanHelper interfaceScanHelper = new DWGroupServiceInterfaceScanHelper();
		Map<String, List<Class<?>>> interfaces = interfaceScanHelper.scan();
		if(commonsInterfaces != null && commonsInterfaces.size() > 0)
			interfaces.putAll(commonsInterfaces);
		// Numbering runs across groups: with group A holding 3 interfaces and group B holding 2, A
		// logs 1–3 and B starts at index 3, so it logs 4–5.
		int totalCount = 0;
		for(Map.Entry<String, List<Class<?>>> item:interfaces.entrySet()) {
			log(item.getKey(), item.getValue(), totalCount);
			totalCount += item.getValue().size();
		}
		
		// The resource manager is passed only to the implementation scan, so group registration
		// and completeInitialization happen during this second scan.
		DWGroupServiceImplementationScanHelper implementationScanHelper = new DWGroupServiceImplementationScanHelper(resourceManager);
		Map<String, List<DWServiceInfo>> implementations = implementationScanHelper.scan();
		if(commonsImplements != null && commonsImplements.size() > 0)
			implementations.putAll(commonsImplements);
		
		// Each parser gets the interface map before the implementation map, and every parser sees
		// the same two map instances.
		for(DWServiceDefinitionParser parser:parsers) {
			parser.parseInterface(interfaces);
			parser.parseImplementation(implementations);
		}
	}
	
	/**
	 * Scanning a single group does nothing here; only the full process() scan is implemented.
	 */
	@Override
	public void process(String groupName) {

	}
	
	/**
	 * The counter is pre-incremented, so the first number logged is startIndex + 1, and a null
	 * startIndex counts from 1. The builder is reset on each pass so one buffer serves all lines.
	 */
	private void log(String groupName, List<Class<?>> interfaceList, Integer startIndex) {

		StringBuilder message = new StringBuilder();
		int i = ((startIndex == null) ? 0:startIndex.intValue());
		for(Class<?> interfaceClass:interfaceList) {
			message.setLength(0);
			log.info(message.append(">>> Found Header ").append(++i).append(".")
					 		.append("group=").append(groupName)
					 		.append(", service name=").append(interfaceClass.getSimpleName())
					 		.append(", type=").append(interfaceClass.getName()).toString());
		}
	}

	public Map<String, List<Class<?>>> getCommonsInterfaces() {
		return commonsInterfaces;
	}

	public void setCommonsInterfaces(Map<String, List<Class<?>>> commonsInterfaces) {
		this.commonsInterfaces = commonsInterfaces;
	}

	public Map<String, List<DWServiceInfo>> getCommonsImplements() {
		return commonsImplements;
	}

	public void setCommonsImplements(Map<String, List<DWServiceInfo>> commonsImplements) {
		this.commonsImplements = commonsImplements;
	}
	
}
