/*
 * Extends the app prefix with the tenant id from the current service context when tenantEnabled is
 * true, giving "appId:tenantId".
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.service.DWServiceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public class DWTenantRedissonPrefix extends DWAppRedissonPrefix {

    /**
     * appId:tenantId
     */
    public static final String BEAN_NAME = "redisson-lock-prefix-tenant";

    public DWTenantRedissonPrefix(Environment environment) {
        super(environment);
    }

    @Override
    protected String getPrefix() throws DWBusinessException {
        String prefix = super.getPrefix();
        String append = this.getAppendInfo();
        // The join skips empty parts. appId "demo" with tenant "t1" gives "demo:t1", a missing
        // appId gives "t1", and a missing tenant gives "demo".
        if (StringUtils.isEmpty(prefix)) {
            return append;
        }
        return StringUtils.isEmpty(append) ? prefix : prefix + ":" + append;
    }

    private String getAppendInfo() throws DWBusinessException {
        // With tenantEnabled unset or false, the context is never read and the prefix stays the
        // plain appId.
        String tenantEnable = environment.getProperty("tenantEnabled", "false");
        if (Boolean.parseBoolean(tenantEnable)) {
            String tenantId = (String) DWServiceContext.getContext().getProfile().get("tenantId");
            if (checkFlag && StringUtils.isEmpty(tenantId)) {
                throw new DWBusinessException("生成分布式锁异常，tenantId为空");
            }
            // A null tenant id becomes an empty string, so the caller's join drops it instead of
            // producing "null".
            return tenantId == null ? "" : tenantId;
        }
        return "";
    }
}
