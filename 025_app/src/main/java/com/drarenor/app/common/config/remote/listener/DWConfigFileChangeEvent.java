/*
 * Describes one config file that changed: its module, its name and its extension, with the old and
 * new content held in the inherited Change fields.
 */
package com.drarenor.app.common.config.remote.listener;

import com.drarenor.app.common.config.Extension;

/**
 * 配置档(xml、json 等)的变更事件: 模块名称(应用级为 null)、名称、扩展名、旧内容、新内容与变更类型
 */
public class DWConfigFileChangeEvent extends Change {

	private final String moduleName;
	private final String nameWithoutExtension;
	private final Extension extension;

	/**
	 * The values are stored exactly as passed, with no checks; the content strings go to Change,
	 * and the naming fields stay here.
	 */
	public DWConfigFileChangeEvent(String moduleName, String nameWithoutExtension, Extension extension,
			String oldValue, String newValue, ChangeType changeType) {
		super(oldValue, newValue, changeType);
		this.moduleName = moduleName;
		this.nameWithoutExtension = nameWithoutExtension;
		this.extension = extension;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public String getNameWithoutExtension() {
		return this.nameWithoutExtension;
	}

	public Extension getExtension() {
		return this.extension;
	}
}
