/*
 * Presents an APPInfo as a TenantInfo, reading id and name from the wrapped object so that callers
 * needing a tenant can take an application.
 */
package com.drarenor.app.cloud.resources.component;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import java.util.Objects;

/**
 * 组合了AppInfo后，继承了TenantInfo
 *
 */
public class AppRefTenantInfo extends TenantInfo {

	private APPInfo appInfo;
	
	public AppRefTenantInfo(APPInfo appInfo){
		Objects.requireNonNull(appInfo);
		this.appInfo = appInfo;
	}
	
	@Override
	public String getId() {
		return appInfo.getTenantId();
	}

	@Override
	public void setId(String id) {
		// The id is stored in the superclass, but getId above keeps returning the APPInfo tenant
		// id.
		super.setId(id);
	}

	/**
	 * 取AppInfo中的租户名称，为空时取Id
	 */
	@Override
	public String getName() {
		String tenantName = appInfo.getTenantName();
		return tenantName==null?this.getId():tenantName;
	}

	/**
	 * 在这只是一个扩充类。 不从这设置信息。
	 */
	@Override
	public void setName(String name){
		throw new DWRuntimeException("No Info.");
	}
	
	public APPInfo getAppInfo() {
		return appInfo;
	}
	
}
