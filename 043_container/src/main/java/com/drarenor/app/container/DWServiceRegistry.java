/*
 * Registration takes a whole group's list at once rather than one service at a time.
 */
package com.drarenor.app.container;

import com.drarenor.app.module.DWServiceInfo;

import java.util.List;

/**
 * 註冊一個服務群組的服務實作資訊, 取代該群組先前註冊的資訊
 */
public interface DWServiceRegistry {

	void register(String groupName, List<DWServiceInfo> services);
}
