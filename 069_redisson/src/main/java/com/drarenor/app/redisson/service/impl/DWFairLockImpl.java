/*
 * Fair distributed lock that wraps a RedissonFairLock under the prefixed lock name. Acquiring is
 * possible only through tryLock, because both lock overloads throw UnsupportedOperationException.
 * The no-argument tryLock uses the lease time, wait time and unit stored by the generator, and
 * unlock refuses a lock that the current thread does not hold.
 */
package com.drarenor.app.redisson.service.impl;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redisson.exception.DWUnlockException;
import com.drarenor.app.redisson.service.DWRedissonLock;

import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.RedissonFairLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * @description:公平锁
 */
public class DWFairLockImpl extends DWRedissonLock {

    // 锁的类型
    private static final String LOCKTYPE = "fairLock";

    public static String getLOCKTYPE() {
        return LOCKTYPE;
    }

    private static final Logger log = LoggerFactory.getLogger(DWFairLockImpl.class);

    public DWFairLockImpl(String lockName, long leaseTime, long waitTime, TimeUnit unit, RedissonClient redissonClient, RedisTemplate redisTemplate) throws DWBusinessException {
        super(lockName, leaseTime, waitTime, unit);
        //获取公平锁
        this.lock = new RedissonFairLock(((Redisson) redissonClient).getCommandExecutor(), lockName, 120000L);
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void lock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void lock(long leaseTime, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean tryLock() throws InterruptedException {
        // Only the pair -1/-1 selects a single immediate attempt. Any other combination, including
        // only one of the two being -1, is passed unchanged to the timed tryLock.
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
        // Unlocking a free lock, or one held by another thread, raises DWUnlockException instead
        // of reaching Redisson's unlock.
        if (this.lock.isLocked() && this.lock.isHeldByCurrentThread()) {
            this.lock.unlock();
        } else {
            throw new DWUnlockException("當前鎖已被解鎖");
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
