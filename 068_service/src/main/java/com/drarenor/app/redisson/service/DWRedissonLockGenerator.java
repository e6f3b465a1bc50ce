/*
 * Builds Redis-backed lock objects (plain, fair and read-write) whose final names come from a
 * Spring prefix bean. Each overload chain fills in defaults (a null prefix bean, -1 for lease and
 * wait, seconds) and ends in the fullest overload. That overload resolves the name through
 * generateLockName and passes it, with the RedissonClient and RedisTemplate given to the
 * constructor, to the matching implementation. The prefix bean is fetched from the Spring context
 * on every call, so that context must be ready before any lock is generated.
 */
package com.drarenor.app.redisson.service;

import com.obnenia.component.redisson.api.DapRedissonLockGenerator;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.redisson.service.impl.DWFairLockImpl;
import com.drarenor.app.redisson.service.impl.DWLockImpl;
import com.drarenor.app.redisson.service.impl.DWReadWriteLock;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * <p><b>Title : DWRedissonLockGenerator </b><p>
 */
public class DWRedissonLockGenerator implements DapRedissonLockGenerator {


    /**
     * redisson客戶端
     */
    protected RedissonClient redissonClient = null;

    /**
     * redis template
     */
    protected RedisTemplate redisTemplate = null;

    /**
     * Both clients are stored as given and shared by every lock this generator builds; nothing is
     * checked here, so a null client only fails once a lock is constructed.
     */
    public DWRedissonLockGenerator(RedissonClient redissonClient, RedisTemplate redisTemplate) {
        this.redissonClient = redissonClient;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public DWRedissonLock generateLock(String lockName) throws DWBusinessException {
        // A null prefix bean name sends generateLockName to its default prefix bean.
        return generateLock(lockName, null);
    }

    @Override
    public DWRedissonLock generateLock(String lockName, String prefixBeanName) throws DWBusinessException {
        // Both lease and wait are -1; in DWFairLockImpl exactly this pair selects the no-argument
        // tryLock.
        return generateLock(lockName, -1, -1, TimeUnit.SECONDS, prefixBeanName);
    }

    @Override
    public DWRedissonLock generateLock(String lockName, long leaseTime, long waitTime, TimeUnit unit, String prefixBeanName)
            throws DWBusinessException {
        // The lock type is passed as a method reference, so the prefix bean is told which kind of
        // lock the name is for.
        return new DWLockImpl(generateLockName(lockName, prefixBeanName, DWLockImpl::getLOCKTYPE)
                , leaseTime, waitTime, unit, redissonClient, redisTemplate);
    }

    @Override
    public DWRedissonLock generateFairLock(String lockName) throws DWBusinessException {
        return generateFairLock(lockName, null);
    }

    @Override
    public DWRedissonLock generateFairLock(String lockName, String prefixBeanName) throws DWBusinessException {
        return generateFairLock(lockName, -1, -1, TimeUnit.SECONDS, prefixBeanName);
    }

    @Override
    public DWRedissonLock generateFairLock(String lockName, long leaseTime, long waitTime, TimeUnit unit, String prefixBeanName) throws DWBusinessException {
        return new DWFairLockImpl(generateLockName(lockName, prefixBeanName, DWFairLockImpl::getLOCKTYPE)
                , leaseTime, waitTime, unit, redissonClient, redisTemplate);
    }

    @Override
    public DWReadWriteLock generateReadWriteLock(String lockName) throws DWBusinessException {
        return generateReadWriteLock(lockName, null);
    }

    @Override
    public DWReadWriteLock generateReadWriteLock(String lockName, String prefixBeanName) throws DWBusinessException {
        // The read-write path takes no lease or wait times, only the resolved name and the two
        // clients.
        return new DWReadWriteLock(generateLockName(lockName, prefixBeanName, DWReadWriteLock::getLOCKTYPE), redissonClient, redisTemplate);
    }

    /**
     * 產生lockName, 由前綴bean (未指定時使用 redisson-lock-prefix-tenant) 組成
     * @param lockName lock name
     * @param prefixBeanName 前綴bean名稱
     * @param getLockType 會回傳lock type
     * @return lock name
     * @throws DWBusinessException
     */
    private String generateLockName(String lockName, String prefixBeanName, Supplier<String> getLockType) throws DWBusinessException {
        // isEmpty is true for both null and "", so either one selects the default tenant prefix
        // bean.
        if(StringUtils.isEmpty(prefixBeanName)){
            prefixBeanName = "redisson-lock-prefix-tenant";
        }
        // The named bean must implement IDWRedissonPrefix, otherwise this cast throws
        // ClassCastException.
        IDWRedissonPrefix redissonPrefix = (IDWRedissonPrefix) SpringContextUtils.getBean(prefixBeanName);
        // Composing the name is left to the bean, which gets the raw name and the type; for a fair
        // lock named "order" it receives ("order", "fairLock").
        return redissonPrefix.getLockName(lockName, getLockType.get());
    }
}
