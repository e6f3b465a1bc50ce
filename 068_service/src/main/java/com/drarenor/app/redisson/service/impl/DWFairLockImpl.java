/*
 * Wraps Redisson's fair lock, which grants the lock to waiting threads in request order, behind
 * DWRedissonLock under a name already built by the generator. Callers can acquire it only through
 * tryLock, because both blocking lock methods throw. Release goes through unlock, which first
 * checks that the calling thread holds the lock.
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
 * <p><b>Title : DWFairLockImpl </b><p>
 * Description : redisson 公平鎖
 */
public class DWFairLockImpl extends DWRedissonLock {

    private static final String LOCKTYPE = "fairLock";

    public static String getLOCKTYPE() {
        return LOCKTYPE;
    }

    private static final Logger log = LoggerFactory.getLogger(DWFairLockImpl.class);

    public DWFairLockImpl(String lockName, long leaseTime, long waitTime, TimeUnit unit, RedissonClient redissonClient, RedisTemplate redisTemplate) throws DWBusinessException {
        super(lockName, leaseTime, waitTime, unit);
        // The client must be the Redisson implementation for this cast to work; 120_000L is passed
        // as the fair lock's per-thread wait time in milliseconds.
        this.lock = new RedissonFairLock(((Redisson)redissonClient).getCommandExecutor(), lockName, 120_000L);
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
        // Only the generator's default of -1 for both gives a single immediate attempt; any other
        // pair, say wait 5 and lease 30 seconds, goes through the timed overload with the stored
        // values.
        if(waitTime == -1 && leaseTime == -1){
            return this.lock.tryLock();
        }
        return tryLock(waitTime, leaseTime, unit);
    }

    @Override
    public boolean tryLock(long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException {
        // Uses only its arguments and ignores the instance's stored times.
        return this.lock.tryLock(waitTime, leaseTime, unit);
    }

    @Override
    public void unlock() throws DWUnlockException {
        // If the lock is free or held by another thread, this throws DWUnlockException instead of
        // calling Redisson's unlock.
        if(this.lock.isLocked() && this.lock.isHeldByCurrentThread()){
			this.lock.unlock();
		}else{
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
