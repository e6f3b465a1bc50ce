package com.drarenor.app.cloud.resources.component;

import lombok.Data;

/**
 * ISV(应用开发商) of an app: the app id and the tenant that owns it.
 */
@Data
public class ISVInfo {
    /**
     * One ISVInfo per app found; the tenant fields describe this app.
     */
    private String appId;
    private String tenantId;
    private String tenantName;
}
