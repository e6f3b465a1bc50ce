package com.drarenor.app.redisson.service;

import com.drarenor.app.container.exceptions.DWBusinessException;

/**
 * <pre>
 *     分布式锁前缀生成接口
 * </pre>
 *
 */
public interface IDWRedissonPrefix {

    /**
     * 生成分布式锁命名
     * @param name 锁名称
     * @param lockType 锁类型
     * @return 带前缀的锁名称
     */
    String getLockName(String name, String lockType) throws DWBusinessException;

}
