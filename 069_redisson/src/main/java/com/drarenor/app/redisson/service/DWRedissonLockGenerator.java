/*
 * Factory for distributed locks. Each generate method resolves a prefix strategy bean by name from
 * the Spring context, builds the full lock name from the caller's name and the lock class's type
 * string, and then wraps the shared RedissonClient and RedisTemplate in a plain, fair or
 * read-write lock object. Overloads without timing arguments pass -1 for both lease and wait time,
 * in seconds. Overloads without a bean name fall back to the tenant prefix strategy.
 */
package com.drarenor.app.redisson.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.redisson.service.impl.DWFairLockImpl;
import com.drarenor.app.redisson.service.impl.DWLockImpl;
import com.drarenor.app.redisson.service.impl.DWReadWriteLock;
import com.drarenor.app.redisson.service.impl.DWTenantRedissonPrefix;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;

public class DWRedissonLockGenerator {

    protected RedissonClient redissonClient = null ;

    protected RedisTemplate redisTemplate = null;

    public DWRedissonLockGenerator(RedissonClient redissonClient, RedisTemplate redisTemplate) {
        this.redissonClient = redissonClient;
        this.redisTemplate = redisTemplate;
    }

    /**
     * 默认prefixBeanName所代表的实现类 DWTenantRedissonPrefix
     */
    public DWRedissonLock generateLock(String lockName) throws DWBusinessException {
        return this.generateLock(lockName, null);
    }

    /**
     * A lease of -1 and a wait of -1 are the values that DWFairLockImpl.tryLock reads as a request
     * for a non-blocking attempt.
     */
    public DWRedissonLock generateLock(String lockName, String prefixBeanName) throws DWBusinessException  {
        return this.generateLock(lockName, -1L, -1L, TimeUnit.SECONDS, prefixBeanName);
    }

    public DWRedissonLock generateLock(String lockName, long leaseTime, long waitTime, TimeUnit unit, String prefixBeanName) throws DWBusinessException {
        return new DWLockImpl(generateLockName(lockName, prefixBeanName, DWLockImpl::getLOCKTYPE), leaseTime, waitTime, unit, redissonClient, redisTemplate);
    }

    public DWRedissonLock generateFairLock(String lockName) throws DWBusinessException {
        return this.generateFairLock(lockName, null);
    }

    public DWRedissonLock generateFairLock(String lockName, String prefixBeanName) throws DWBusinessException {
        return this.generateFairLock(lockName, -1L, -1L, TimeUnit.SECONDS, prefixBeanName);
    }

    public DWRedissonLock generateFairLock(String lockName, long leaseTime, long waitTime, TimeUnit unit, String prefixBeanName) throws DWBusinessException {
        return new DWFairLockImpl(generateLockName(lockName, prefixBeanName, DWFairLockImpl::getLOCKTYPE), leaseTime, waitTime, unit, redissonClient, redisTemplate);
    }

    /**
     * Read-write locks take no lease or wait times; those are passed later to the read or write
     * lock that DWReadWriteLock hands out.
     */
    public DWReadWriteLock generateReadWriteLock(String lockName) throws DWBusinessException {
        return this.generateReadWriteLock(lockName, null);
    }

    public DWReadWriteLock generateReadWriteLock(String lockName, String prefixBeanName) throws DWBusinessException {
        return new DWReadWriteLock(generateLockName(lockName, prefixBeanName, DWReadWriteLock::getLOCKTYPE), redissonClient, redisTemplate);
    }

    /**
     * Worked example: appId "demo", tenantEnabled false, type "fairLock" and name "order" give
     * "demo:fairLock:order". Both a null and an empty bean name fall back to the tenant strategy.
     */
    private String generateLockName(String lockName, String prefixBeanName, Supplier<String> getLockType) throws DWBusinessException {
        if (StringUtils.isEmpty(prefixBeanName)) {
            //默认租户前缀
            prefixBeanName = DWTenantRedissonPrefix.BEAN_NAME;
        }
        // The bean must implement IDWRedissonPrefix, otherwise this cast throws
        // ClassCastException.
        IDWRedissonPrefix redissonPrefix = (IDWRedissonPrefix) SpringContextUtils.getBean(prefixBeanName);
        return redissonPrefix.getLockName(lockName, getLockType.get());
    }
}
