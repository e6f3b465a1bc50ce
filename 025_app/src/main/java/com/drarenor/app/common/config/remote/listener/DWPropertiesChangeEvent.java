/*
 * Groups the key-level changes of one properties file, keyed by property name, together with the
 * module and file they belong to.
 */
package com.drarenor.app.common.config.remote.listener;

import java.util.Map;

/**
 * properties 配置档的变更事件: 模块名称(应用级为 null)、配置档名称与各配置项的变更
 */
public class DWPropertiesChangeEvent {

	private final String moduleName;
	private final String propertiesName;
	private final Map<String, Change> changes;

	public DWPropertiesChangeEvent(String moduleName, String propertiesName, Map<String, Change> changes) {
		this.moduleName = moduleName;
		this.propertiesName = propertiesName;
		// The map is stored as given, not copied, so later changes the caller makes to it show
		// through getChanges.
		this.changes = changes;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public String getPropertiesName() {
		return this.propertiesName;
	}

	public Map<String, Change> getChanges() {
		return this.changes;
	}
}
