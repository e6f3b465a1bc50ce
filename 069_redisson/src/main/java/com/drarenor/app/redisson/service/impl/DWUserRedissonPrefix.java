/*
 * Extends the tenant prefix with the current user id, giving "appId:tenantId:userId", and drops
 * any empty part.
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.service.DWServiceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public class DWUserRedissonPrefix extends DWTenantRedissonPrefix {

    /**
     * appId:tenantId:userId
     */
    public static final String BEAN_NAME = "redisson-lock-prefix-user";

    public DWUserRedissonPrefix(Environment environment) {
        super(environment);
    }

    @Override
    protected String getPrefix() throws DWBusinessException {
        // The parent result already includes the tenant part, so "demo:t1" plus user "u1" gives
        // "demo:t1:u1".
        String prefix = super.getPrefix();
        String append = this.getAppendInfo();
        if (StringUtils.isEmpty(prefix)) {
            return append;
        }
        return StringUtils.isEmpty(append) ? prefix : prefix + ":" + append;
    }

    private String getAppendInfo() throws DWBusinessException {
        // When checking is enabled, a missing userId throws. Otherwise null becomes "", and the
        // user part is omitted.
        String userId = (String) DWServiceContext.getContext().getProfile().get("userId");
        if (checkFlag && StringUtils.isEmpty(userId)) {
            throw new DWBusinessException("生成分布式锁异常，userId为空");
        }
        return userId == null ? "" : userId;
    }
}
