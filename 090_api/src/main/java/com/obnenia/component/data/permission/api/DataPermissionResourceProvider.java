/*
 * Supplies data permission schemas and current permission values as JSON strings, each looked up
 * by resource code.
 */
package com.obnenia.component.data.permission.api;

/**
 * 数据权限资源提供者
 *
 */
public interface DataPermissionResourceProvider {

    String BEAN_NAME = "dataPermissionResourceProvider";

    String getDataPermissionSchemasJson(String resourceCode);

    String getDataPermissionValueJson(String resourceCode);
}
