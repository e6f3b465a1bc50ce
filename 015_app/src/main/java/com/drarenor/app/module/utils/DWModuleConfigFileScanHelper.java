/*
 * For each module folder from the base scan, collects the plain files directly inside its conf
 * folder. Subfolders are skipped, and a missing conf folder gives an empty list.
 */
package com.drarenor.app.module.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 扫描各模块 conf 文件夹中的配置档
 */
public class DWModuleConfigFileScanHelper extends DWModuleScanHelper<File> {

	@Override
	protected List<File> scanModule(String moduleName, File moduleFolder) {
		List<File> configFiles = new ArrayList<>();
		File[] files = getConfFolder(moduleFolder).listFiles(File::isFile);
		if (files != null) {
			Collections.addAll(configFiles, files);
		}
		return configFiles;
	}
}
