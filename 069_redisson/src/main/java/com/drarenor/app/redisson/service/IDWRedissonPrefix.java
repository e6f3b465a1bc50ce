package com.drarenor.app.redisson.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redis.service.IDWRedisPrefix;

/**
 * <pre>
 *     分布式锁前缀生成接口
 * </pre>
 *
 */
public interface IDWRedissonPrefix extends IDWRedisPrefix {

    /**
     * 生成分布式锁命名
     * @param name 锁名称
     * @param lockType 锁类型
     * @return 带前缀的锁名称
     */
    String getLockName(String name, String lockType) throws DWBusinessException;

    /**
     * Redis key 使用同一前缀
     */
    @Override
    default String getPrefixKey(String key) throws DWBusinessException {
        return getLockName(key, null);
    }

}
