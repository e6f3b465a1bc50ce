/*
 * Declares the Redis operations the app uses, all keyed by String over a RedisTemplate<String,
 * Object>: listing keys, running pipelined batches, expiry, plain values, hash fields, counters
 * and key prefixing. Values go in and come out as Object, and yes/no or numeric outcomes use the
 * Boolean and Long wrapper types.
 */
package com.drarenor.app.redis.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redis.PipelineTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.core.RedisTemplate;

public interface DWRedisService extends BasicOperation<RedisTemplate<String, Object>> {


    Set<String> keys(String key);

    /**
     * Returns one List<Object> for the whole PipelineTask rather than one value per command.
     */
    List<Object> executePipelined(PipelineTask pipelineTask);

    void setOperator(RedisTemplate<String, Object> connection) ;

    Boolean expire(String key, long time);

    Long getExpire(String key);

    Boolean hasKey(String key);

    void remove(String... key);

    Object get(String key);

    Boolean set(String key, Object value);

    Boolean set(String key, Object value, long time);

    Object getHashValue(String key, String hashKey);

    Map<String, Object> getHash(String key);

    Boolean setHash(String key, Map<String, Object> hash);

    Boolean setHash(String key, Map<String, Object> hash, long time);

    Boolean setHashValue(String key, String hashKey, Object value);

    Boolean setHashValue(String key, String hashKey, Object value, long time);

    void removeHashValue(String key, String... hashKey);

    Boolean hasHashKey(String key, String hashKey);

    Long getHashSize(String key);

    Long incrBy(String key, long num);

    /**
     * 把key
     * 加上前缀
     */
    String getPrefixKey(String key) throws DWBusinessException;
    /**
     * Both prefix overloads can fail with DWBusinessException; this one takes the prefix as an
     * argument.
     */
    String getPrefixKey(String prefix, String key) throws DWBusinessException;
}
