package com.drarenor.app.module.spring.scanner;

import java.util.Map;

/**
 * 扫描模块的 Spring XML 配置档名称
 */
public interface SpringConfigScanner {

	/**
	 * @return 模块名称 -> Spring XML 配置档名称
	 */
	Map<String, String[]> doScan();

	/**
	 * Same map, holding at most the given module.
	 */
	Map<String, String[]> doScan(String moduleName);
}
