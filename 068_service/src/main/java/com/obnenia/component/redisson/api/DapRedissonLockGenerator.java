/*
 * Declares the factory for distributed locks: plain reentrant locks, fair locks and read-write
 * locks. Each has overloads that leave out the prefix bean and the timings, and the implementation
 * decides what to use in their place.
 */
package com.obnenia.component.redisson.api;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redisson.service.DWRedissonLock;
import com.drarenor.app.redisson.service.impl.DWReadWriteLock;

import java.util.concurrent.TimeUnit;

/**
 * 分布式锁生成器: the lock name is prefixed by the IDWRedissonPrefix bean named prefixBeanName.
 */
public interface DapRedissonLockGenerator {

    DWRedissonLock generateLock(String lockName) throws DWBusinessException;

    DWRedissonLock generateLock(String lockName, String prefixBeanName) throws DWBusinessException;

    /**
     * The timings are read in unit. DWLockImpl treats -1 for either time as unset and then uses
     * the untimed Redisson calls.
     */
    DWRedissonLock generateLock(String lockName, long leaseTime, long waitTime, TimeUnit unit, String prefixBeanName) throws DWBusinessException;

    DWRedissonLock generateFairLock(String lockName) throws DWBusinessException;

    DWRedissonLock generateFairLock(String lockName, String prefixBeanName) throws DWBusinessException;

    DWRedissonLock generateFairLock(String lockName, long leaseTime, long waitTime, TimeUnit unit, String prefixBeanName) throws DWBusinessException;

    DWReadWriteLock generateReadWriteLock(String lockName) throws DWBusinessException;

    DWReadWriteLock generateReadWriteLock(String lockName, String prefixBeanName) throws DWBusinessException;
}
