/*
 * For each module, collects the service interfaces found among the top-level classes of its jars,
 * loaded through the module's own class loader. The no-argument constructor takes the path lists
 * from DWModuleSpringUtils.
 */
package com.drarenor.app.module.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描各模块的服务接口(直接继承 DWService 的接口)
 */
public class DWProfileScanHelper extends DWModuleScanHelper<Class<?>> {

	public DWProfileScanHelper() {
		super();
	}

	public DWProfileScanHelper(List<String> platformModulePaths, List<String> applicationModulePaths) {
		super(platformModulePaths, applicationModulePaths);
	}

	@Override
	protected List<Class<?>> scanModule(String moduleName, File moduleFolder) {
		List<Class<?>> interfaces = new ArrayList<>();
		forEachModuleClass(moduleName, moduleFolder, type -> {
			if (isServiceInterface(type)) {
				interfaces.add(type);
			}
		});
		return interfaces;
	}
}
