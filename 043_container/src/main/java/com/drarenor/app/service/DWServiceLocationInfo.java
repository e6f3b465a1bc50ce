package com.drarenor.app.service;

/**
 * 服務所在位置的描述, 由 Header 倉庫用來找出服務的 Header 與 Method
 */
public interface DWServiceLocationInfo {

	/**
	 * 服務所屬群組(模組)名稱
	 */
	String getGroup();
}
