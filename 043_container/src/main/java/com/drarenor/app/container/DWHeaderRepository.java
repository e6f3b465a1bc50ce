package com.drarenor.app.container;

import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.List;

/**
 * 服務標頭(Header)倉庫
 */
public interface DWHeaderRepository {

	List<DWHeader> getAllHeader();

	List<DWHeader> getHeaders(String groupName);

	DWHeader getHeader(String groupName, String serviceName);

	/**
	 * 依位置資訊找出服務的 Header 與 Method, 找不到時回傳 null 或無效的 API
	 */
	DWTargetAPI getAPI(DWServiceLocationInfo locationInfo);

	/**
	 * Reloads one group's headers and may throw, so callers must handle load failures.
	 */
	void refresh(String groupName) throws Exception;
}
