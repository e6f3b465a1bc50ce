/*
 * Holds one Redisson read-write lock under a prefixed name and hands out read and write views,
 * each wrapped as its own DWLockImpl.
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redisson.service.DWRedissonLock;

import org.redisson.RedissonReadWriteLock;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;

public class DWReadWriteLock {

    private static final String LOCKTYPE = "readWriteLock";

    public static String getLOCKTYPE() {
        return LOCKTYPE;
    }

    RedissonReadWriteLock readWriteLock;

    RedissonClient redissonClient;

    RedisTemplate redisTemplate;

    public DWReadWriteLock(String lockName, RedissonClient redissonClient, RedisTemplate redisTemplate) {
        // The concrete RedissonReadWriteLock type is needed for getRawName, which the views below
        // rely on.
        this.readWriteLock = (RedissonReadWriteLock) redissonClient.getReadWriteLock(lockName);
        this.redissonClient = redissonClient;
        this.redisTemplate = redisTemplate;
    }

    public DWRedissonLock readLock() throws DWBusinessException {
        // Each call builds a new DWLockImpl under the same raw name and then replaces its lock
        // field with the read view, so every returned lock shares one Redis lock.
        DWRedissonLock lock = new DWLockImpl(readWriteLock.getRawName(), redissonClient,redisTemplate);
        lock.lock = readWriteLock.readLock();
        return lock;
    }

    public DWRedissonLock writeLock() throws DWBusinessException {
        DWRedissonLock lock = new DWLockImpl(readWriteLock.getRawName(), redissonClient,redisTemplate);
        lock.lock = readWriteLock.writeLock();
        return lock;
    }
}
