/*
 * Holds one immutable directory-layer string, set only by the constructor.
 */
package com.drarenor.app.module;

/**
 * 模块文件的位置: 模块所在的目录层(模块名称加层名), 作为模块类装载器的登记名称
 */
public class DWModuleFileInfo {

	private final String directoryLayer;

	public DWModuleFileInfo(String directoryLayer) {
		this.directoryLayer = directoryLayer;
	}

	public String getDirectoryLayer() {
		return this.directoryLayer;
	}
}
