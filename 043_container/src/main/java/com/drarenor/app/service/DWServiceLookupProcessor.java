package com.drarenor.app.service;

/**
 * 找出服務(介面與實作)並交給服務定義解析器註冊
 */
public interface DWServiceLookupProcessor {

	/**
	 * 處理所有群組
	 */
	void process();

	/**
	 * 重新處理指定群組
	 */
	void process(String groupName);
}
