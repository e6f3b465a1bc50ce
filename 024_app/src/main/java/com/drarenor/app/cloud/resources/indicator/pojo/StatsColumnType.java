/*
 * The four column roles that both table kinds translate into their own column names through
 * getColumnName.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

public enum StatsColumnType {
    TenantId,
    AppId,
    ResourceOwnerAppId,
    CallTenantId
}
