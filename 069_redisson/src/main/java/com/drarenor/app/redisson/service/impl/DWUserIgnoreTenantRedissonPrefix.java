/*
 * Prefix strategy that appends the current user id to the appId, giving "appId:userId", and always
 * skips the tenant segment.
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.service.DWServiceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

/**
 * 无视租户特性
 */
public class DWUserIgnoreTenantRedissonPrefix extends DWAppRedissonPrefix {

    /**
     * appId:userId
     */
    public static final String BEAN_NAME = "redisson-lock-prefix-user-ignore-tenant";

    public DWUserIgnoreTenantRedissonPrefix(Environment environment) {
        super(environment);
    }

    @Override
    protected String getPrefix() throws DWBusinessException {
        String prefix = super.getPrefix();
        String append = this.getAppendInfo();
        // appId "demo" with user "u1" gives "demo:u1", a missing appId gives "u1", and a missing
        // user gives "demo".
        if (StringUtils.isEmpty(prefix)) {
            return append;
        }
        return StringUtils.isEmpty(append) ? prefix : prefix + ":" + append;
    }

    private String getAppendInfo() throws DWBusinessException {
        // The user id comes from the service context profile on every call, whatever the
        // tenantEnabled setting.
        String userId = (String) DWServiceContext.getContext().getProfile().get("userId");
        if (checkFlag && StringUtils.isEmpty(userId)) {
            throw new DWBusinessException("生成分布式锁异常，userId为空");
        }
        return userId == null ? "" : userId;
    }
}
