/*
 * Store of service implementations, readable by group, by group and service name, or as one map,
 * and refreshable one group at a time.
 */
package com.drarenor.app.container;

import com.drarenor.app.module.DWServiceInfo;

import java.util.List;
import java.util.Map;

/**
 * 服務實作倉庫
 */
public interface DWServiceRepository {

	/**
	 * 取得 Header 所指服務的實例, 沒有對應的實作時回傳 null
	 */
	Object getService(DWHeader header, DWMethod method) throws Exception;

	Map<String, List<DWServiceInfo>> getServiceInfos();

	List<DWServiceInfo> getServiceInfos(String groupName);

	DWServiceInfo getServiceInfo(String groupName, String serviceName);

	void refresh(String groupName) throws Exception;
}
