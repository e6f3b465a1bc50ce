/*
 * Wraps a Redisson lock obtained by name. The lease and wait times given at construction drive
 * lock() and tryLock(), with -1 meaning unset. unlock releases the lock only when the calling
 * thread holds it, and otherwise throws DWUnlockException.
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redisson.exception.DWUnlockException;
import com.drarenor.app.redisson.service.DWRedissonLock;
import com.drarenor.app.redisson.util.Constant;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * @description:可重入锁
 */
public class DWLockImpl extends DWRedissonLock {

    // 锁的类型
    private static final String LOCKTYPE = "lock";

    public static String getLOCKTYPE() {
        return LOCKTYPE;
    }

    /**
     * The Redisson lock is looked up under lockName exactly as given, so any prefix must already
     * be on the name. The RedisTemplate is only stored here.
     */
    public DWLockImpl(String lockName, long leaseTime, long waitTime, TimeUnit unit, RedissonClient redissonClient, RedisTemplate redisTemplate) throws DWBusinessException {
        super(lockName, leaseTime, waitTime, unit);
        this.lock = redissonClient.getLock(lockName);
        this.redisTemplate = redisTemplate;
    }

    public DWLockImpl(String lockName, RedissonClient redissonClient, RedisTemplate redisTemplate) throws DWBusinessException {
        // Using -1 for both times makes lock() and tryLock() fall back to their untimed Redisson
        // forms.
        this(lockName, -1L, -1L, TimeUnit.SECONDS, redissonClient, redisTemplate);
    }

    @Override
    public void lock() {
        // With no lease time, Redisson keeps renewing the lock until unlock. With a lease time,
        // the lock is released after leaseTime in unit even if unlock is never called.
        if (this.leaseTime == -1) {
            this.lock.lock();
        } else {
            this.lock.lock(this.leaseTime, this.unit);
        }
    }

    @Override
    public void lock(long leaseTime, TimeUnit unit) {
        this.lock.lock(leaseTime, unit);
    }

    @Override
    public boolean tryLock() throws InterruptedException {
        // Only when both times are unset does it try once and return at once. If just one is -1,
        // it is passed on as is, so waitTime 5 with leaseTime -1 waits up to 5 units and sets no
        // fixed lease.
        if (this.waitTime == -1 && this.leaseTime == -1) {
            //非阻塞锁
            return this.lock.tryLock();
        }
        return this.tryLock(this.waitTime, this.leaseTime, this.unit);
    }

    @Override
    public boolean tryLock(long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException {
        return this.lock.tryLock(waitTime, leaseTime, unit);
    }

    @Override
    public void unlock() throws DWUnlockException {
        if (this.lock.isLocked() && this.lock.isHeldByCurrentThread()) {
            this.lock.unlock();
        } else {
            throw new DWUnlockException(Constant.UNLOCK_EXCEPTION);
        }
    }

    @Override
    public boolean isHeldByCurrentThread() {
        return this.lock.isHeldByCurrentThread();
    }

    @Override
    public boolean isLocked() {
        return this.lock.isLocked();
    }
}
