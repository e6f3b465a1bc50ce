package com.drarenor.app.redis.service;

import com.drarenor.app.container.exceptions.DWBusinessException;

/**
 * 生成Redis key前缀
 */
public interface IDWRedisPrefix {

    /**
     * @param key key
     * @return 带前缀的key
     */
    String getPrefixKey(String key) throws DWBusinessException;
}
