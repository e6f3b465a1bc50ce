/*
 * For each module, builds one DWServiceInfo for every pairing of a concrete class with a service
 * interface it declares directly. Each such class name is passed to the module loader's
 * addServiceInfo.
 */
package com.drarenor.app.module.utils;

import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.DWServiceInfo;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描各模块的服务实作: 实作服务接口的具体类, 并登记到模块的类装载器
 */
public class DWServiceScanHelper extends DWModuleScanHelper<DWServiceInfo> {

	public DWServiceScanHelper() {
		super();
	}

	public DWServiceScanHelper(List<String> platformModulePaths, List<String> applicationModulePaths) {
		super(platformModulePaths, applicationModulePaths);
	}

	@Override
	protected List<DWServiceInfo> scanModule(String moduleName, File moduleFolder) {
		List<DWServiceInfo> services = new ArrayList<>();
		DWModuleClassLoader classLoader = getModuleClassLoader(moduleName, moduleFolder);
		forEachModuleClass(moduleName, moduleFolder, type -> {
			// Interfaces and abstract classes cannot stand as services, so only concrete classes
			// go on.
			if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
				return;
			}
			// getInterfaces lists only the interfaces declared on the class itself, so one
			// inherited from a superclass is not seen. A class with two service interfaces gives
			// two entries and two addServiceInfo calls.
			for (Class<?> serviceInterface : type.getInterfaces()) {
				if (isServiceInterface(serviceInterface)) {
					services.add(new DWServiceInfo(moduleName, serviceInterface, type));
					classLoader.addServiceInfo(type.getName());
				}
			}
		});
		return services;
	}
}
