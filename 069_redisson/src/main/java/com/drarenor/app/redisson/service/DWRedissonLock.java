/*
 * Provides a base for named distributed locks built on a Redisson RLock, with the acquire, release
 * and state methods left to subclasses. The constructor rejects an empty name and stores the
 * default lease time, wait time and unit. Before forceUnlock is called, subclasses must assign the
 * public lock and the redisTemplate. On success, forceUnlock releases the lock whoever holds it
 * and logs the caller in a Redis list. getForceUnlockHistory parses such a list back into maps.
 */
package com.drarenor.app.redisson.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.redis.service.DWRedisService;
import com.drarenor.app.redisson.exception.DWUnlockException;
import com.drarenor.app.service.DWServiceContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public abstract class DWRedissonLock {

    @Autowired
    private DWRedisService redisService;

    protected String lockName = null;
    /**
     * A value of -1 is the default for both leaseTime and waitTime when the caller gives none.
     */
    protected long leaseTime = -1;
    protected TimeUnit unit=TimeUnit.SECONDS;
    protected long waitTime = -1;
    protected RedisTemplate redisTemplate;
    protected Environment environment;
    DateTimeFormatter formatter=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public RLock lock;

    public DWRedissonLock(String lockName,long leaseTime,long waitTime,TimeUnit unit) throws DWBusinessException
    {
        // A null or empty name fails here, before any field is set.
        if(StringUtils.isEmpty(lockName))throw new DWBusinessException("鎖名稱不能爲空");

        this.environment= SpringContextUtils.getEnvironment();
        this.lockName=lockName;
        this.leaseTime=leaseTime;
        this.waitTime=waitTime;
        this.unit=unit;
    }


    public abstract void lock();

    public abstract void lock(long leaseTime, TimeUnit unit);

    public abstract boolean tryLock() throws InterruptedException;
    public abstract boolean tryLock(long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException;

    public abstract void unlock() throws DWUnlockException;

    public abstract boolean isHeldByCurrentThread();

    public abstract boolean isLocked();

    /**
     * The profile from the current service context supplies the user recorded for a successful
     * forced release.
     */
    public boolean forceUnlock(){
        DWServiceContext dwServiceContext=DWServiceContext.getContext();
        Map<String,Object> profile=dwServiceContext.getProfile();
        StringBuilder builder=new StringBuilder(lockName);
        String redisKey=builder.append(":forceUnlock").toString();
        // The builder is cleared so it can be reused to build the list value.
        builder.setLength(0);
        // Missing profile entries become empty strings, so an anonymous entry looks like
        // "::2024-01-01 08:00:00".
        String userName= Optional.ofNullable(profile.get("userName")).orElse("").toString();
        String userSid=Optional.ofNullable(profile.get("userSid")).orElse(("")).toString();
        String date=formatter.format(LocalDateTime.now());
        String redisValue=builder.append(userSid).append(":").append(userName).append(":").append(date).toString();

        // Nothing is recorded when Redisson reports that no lock was released.
        boolean result=lock.forceUnlock();
        if (result){
            //保留最近10筆記錄，首次寫入時設定過期時間
            DefaultRedisScript defaultRedisScript=new DefaultRedisScript();
            // If the list already exists and holds 10 entries, the oldest is popped from the right
            // before the new one is pushed on the left, so it never grows past 10. A new list gets
            // its expiry only on creation, so later writes do not extend it.
            defaultRedisScript.setScriptText("if redis.call('exists', KEYS[1]) == 1 then " +
                    "if redis.call('llen', KEYS[1]) >= 10 then redis.call('rpop', KEYS[1]); end; " +
                    "redis.call('lpush', KEYS[1],ARGV[1]); " +
                    "else redis.call('lpush', KEYS[1],ARGV[1]); redis.call('pexpire', KEYS[1],ARGV[2]); end; ");
            List keyList=new ArrayList();
            keyList.add(redisKey);
            //一天
            this.redisTemplate.execute(defaultRedisScript,keyList,redisValue,86400000L);
        }

        return result;
    }

    public synchronized List<Map<String,String>> getForceUnlockHistory(String lockName){
        List<Map<String,String>> result=new ArrayList<Map<String,String>>();
        // The argument is used as the full key, so callers pass the name plus ":forceUnlock". The
        // range 0..10 covers every entry the script keeps, newest first.
        List<String> historyItem=this.redisTemplate.opsForList().range(lockName,0,10);
        if (historyItem!=null) {
                    historyItem.forEach(item->{
                //日期中含有冒號，只切成三段
                String[] values=item.split(":",3);
                Map<String,String> history=new HashMap<String,String>();
                history.put("userSid",values[0]);
                history.put("userName",values[1]);
                history.put("date",values[2]);
                result.add(history);
            });
        }

        return result;
    }
}
