/*
 * Finds each module's Spring Boot configuration classes by testing every class the base scanner
 * yields for @SpringBootConfiguration, then drops modules in which no class matched.
 */
package com.drarenor.app.module.spring.scanner;

import com.drarenor.app.module.utils.DWModuleScanHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * 扫描 Spring Boot 方式的模块: 模块 jar 包中以 @SpringBootConfiguration(含 @SpringBootApplication)标注的主配置类.
 * 没有主配置类的模块不列入结果.
 */
public class DWModuleSpringBootAppScanner extends DWModuleScanHelper<Class<?>> {

	public DWModuleSpringBootAppScanner(List<String> platformModulePaths, List<String> applicationModulePaths) {
		super(platformModulePaths, applicationModulePaths);
	}

	@Override
	protected List<Class<?>> scanModule(String moduleName, File moduleFolder) {
		List<Class<?>> primarySources = new ArrayList<>();
		forEachModuleClass(moduleName, moduleFolder, type -> {
			// AnnotatedElementUtils searches meta-annotations, so @SpringBootApplication or a
			// custom annotation marked with @SpringBootConfiguration also counts.
			if (AnnotatedElementUtils.hasAnnotation(type, SpringBootConfiguration.class)) {
				primarySources.add(type);
			}
		});
		return primarySources;
	}

	@Override
	public Map<String, List<Class<?>>> scan() {
		Map<String, List<Class<?>>> result = super.scan();
		// Modules with no match are dropped: if modules a and b are scanned and only a has a
		// primary class, the map keeps only key a; removing through values() removes the map
		// entries themselves.
		result.values().removeIf(List::isEmpty);
		return result;
	}

	@Override
	public Map<String, List<Class<?>>> scan(String moduleName) {
		Map<String, List<Class<?>>> result = super.scan(moduleName);
		// The single-module scan is filtered the same way, so a module with no primary class gives
		// an empty map.
		result.values().removeIf(List::isEmpty);
		return result;
	}
}
