/*
 * Maps a local config file, judged by the folder it lies in, to its config type and its name in
 * the config center. get tries four conf-path checks in a fixed order and fills a new instance, or
 * returns null when none matches. The setters are public, so the fields can also be set one by
 * one, and nothing ties them together afterwards.
 */
package com.drarenor.app.common.config.remote;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.config.ConfigType;

import java.io.File;

/**
 * 本地配置档在配置中心的位置: 配置类型与配置中心的名称(namespace).
 * 平台层 conf: PLATFORM, "platform.<名称>"; 平台模块 conf: PLATFORM, "<模块>.<名称>";
 * 应用层 conf: APPLICATION, "<名称>"; 应用模块 conf: MODULE, "<模块>.<名称>".
 */
public class ConfigInfo {

	private ConfigType configType;
	private String fileNameWithoutExtension;
	private String modifiedFileName;

	/**
	 * @param path 本地配置档所在路径
	 * @param fileNameWithoutExtension 配置档名称, 不含扩展名
	 * @return 路径不是平台、应用或模块的 conf 路径时回传 null
	 */
	public static ConfigInfo get(String path, String fileNameWithoutExtension) {
		ConfigInfo configInfo = new ConfigInfo();
		configInfo.setFileNameWithoutExtension(fileNameWithoutExtension);
		// The checks run in order, and the platform and application conf paths are tested before
		// the module ones, so a path accepted by an earlier check never reaches a later one.
		if (DWPathUtils.isPlatformConfPath(path)) {
			configInfo.setConfigType(ConfigType.PLATFORM);
			configInfo.setModifiedFileName("platform." + fileNameWithoutExtension);
		} else if (DWPathUtils.isApplicationConfPath(path)) {
			configInfo.setConfigType(ConfigType.APPLICATION);
			configInfo.setModifiedFileName(fileNameWithoutExtension);
		} else if (DWPathUtils.isPlatformModuleConfPath(path)) {
			configInfo.setConfigType(ConfigType.PLATFORM);
			configInfo.setModifiedFileName(getModuleName(path) + "." + fileNameWithoutExtension);
		} else if (DWPathUtils.isApplicationModuleConfPath(path)) {
			configInfo.setConfigType(ConfigType.MODULE);
			configInfo.setModifiedFileName(getModuleName(path) + "." + fileNameWithoutExtension);
		} else {
			return null;
		}
		return configInfo;
	}

	private static String getModuleName(String moduleConfPath) {
		// The module name is the parent folder of the conf path: "x/module/sales/conf" gives
		// "sales".
		return new File(moduleConfPath).getParentFile().getName();
	}

	public ConfigType getConfigType() {
		return this.configType;
	}

	public void setConfigType(ConfigType configType) {
		this.configType = configType;
	}

	public String getFileNameWithoutExtension() {
		return this.fileNameWithoutExtension;
	}

	public void setFileNameWithoutExtension(String fileNameWithoutExtension) {
		this.fileNameWithoutExtension = fileNameWithoutExtension;
	}

	public String getModifiedFileName() {
		return this.modifiedFileName;
	}

	public void setModifiedFileName(String modifiedFileName) {
		this.modifiedFileName = modifiedFileName;
	}
}
