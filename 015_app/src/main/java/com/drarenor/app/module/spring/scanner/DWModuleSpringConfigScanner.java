/*
 * Maps each module name to the Spring XML file names that module declares. Each module's setting
 * is read through DWModuleConfigUtils, with spring-module.xml as the fallback. Both doScan forms
 * reuse the base class's folder scan and only turn each name list into an array.
 */
package com.drarenor.app.module.spring.scanner;

import com.drarenor.app.module.DWModuleConfigUtils;
import com.drarenor.app.module.utils.DWModuleScanHelper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块的 Spring XML 配置档: module.properties 的 springConfigFileNames(逗号分隔), 未设置时为 spring-module.xml
 */
public class DWModuleSpringConfigScanner extends DWModuleScanHelper<String> implements SpringConfigScanner {

	private static final String DEFAULT_SPRING_CONFIG = "spring-module.xml";

	public DWModuleSpringConfigScanner(List<String> platformModulePaths, List<String> applicationModulePaths) {
		super(platformModulePaths, applicationModulePaths);
	}

	@Override
	protected List<String> scanModule(String moduleName, File moduleFolder) {
		String names = DWModuleConfigUtils.getProperty(moduleName, "springConfigFileNames", DEFAULT_SPRING_CONFIG);
		// The split does not trim, so the setting "a.xml, b.xml" yields "a.xml" and " b.xml", with
		// a leading space on the second name.
		return Arrays.asList(names.split(","));
	}

	@Override
	public Map<String, String[]> doScan() {
		return toArrays(this.scan());
	}

	@Override
	public Map<String, String[]> doScan(String moduleName) {
		return toArrays(this.scan(moduleName));
	}

	private static Map<String, String[]> toArrays(Map<String, List<String>> configs) {
		Map<String, String[]> result = new LinkedHashMap<>();
		// A LinkedHashMap keeps the module order of the base scan in the array form.
		configs.forEach((moduleName, names) -> result.put(moduleName, names.toArray(new String[0])));
		return result;
	}
}
