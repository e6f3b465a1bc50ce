/*
 * Builds lock names and Redis keys as "appId:lockType:name", reading appId from the Spring
 * Environment on every call. Subclasses change the prefix by overriding getPrefix.
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redisson.service.IDWRedissonPrefix;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public class DWAppRedissonPrefix implements IDWRedissonPrefix {

    /**
     * appId
     */
    public static final String BEAN_NAME = "redisson-lock-prefix-app";

    protected Environment environment;
    /**
     * 是否校验关键字段，允许为null
     */
    protected boolean checkFlag;

    public DWAppRedissonPrefix(Environment environment) {
        this.environment = environment;
        // Key checking is off unless the property is set to true. While it is off, a missing appId
        // just yields no prefix.
        this.checkFlag = Boolean.parseBoolean(environment.getProperty("dap.redisson.generate.prefix.check.enabled", "false"));
    }

    @Override
    public String getLockName(String name, String lockType) throws DWBusinessException {
        String prefix = this.getPrefix();
        // A colon is added only after a non-empty prefix, so a missing appId gives "order" rather
        // than ":order".
        prefix = StringUtils.isEmpty(prefix) ? "" : prefix + ":";
        // A null lockType, which getPrefixKey passes, drops the type segment, so "demo" and
        // "order" give "demo:order".
        if (StringUtils.isNoneEmpty(lockType)) {
            return prefix + lockType + ":" + name;
        } else {
            return prefix + name;
        }
    }

    protected String getPrefix() throws DWBusinessException {
        String appId = environment.getProperty("appId");
        if (checkFlag && StringUtils.isEmpty(appId)) {
            throw new DWBusinessException("生成分布式锁异常，appId为空");
        }
        return appId;
    }
}
