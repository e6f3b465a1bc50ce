/*
 * Runs Redis commands on a RedisTemplate, which must be supplied through setOperator, and resolves
 * key prefixes through the provider given at construction. expire, hasKey and the set and setHash
 * helpers catch exceptions, log them and report false. The remaining methods let exceptions reach
 * the caller. Pipelined work runs a PipelineTask against a fresh DefaultPipielineService bound to
 * the pipeline's connection.
 */
package com.drarenor.app.redis.service;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.redis.PipelineTask;
import com.obnenia.component.redis.api.RedisPrefixProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * DWRedisService over a RedisTemplate; times are in seconds, as in the pipeline services.
 */
public class DefaultRedisService extends AbstractService implements DWRedisService {

	/**
	 * 默认租户前缀
	 */
	private static final String DEFAULT_PREFIX_TYPE = "redisson-lock-prefix-tenant";

	private RedisPrefixProvider redisPrefixProvider;

	private RedisTemplate<String, Object> redisTemplate;

	public DefaultRedisService(RedisPrefixProvider redisPrefixProvider) {
		this.redisPrefixProvider = redisPrefixProvider;
	}

	@Override
	public RedisTemplate<String, Object> getOperator() {
		return redisTemplate;
	}

	/**
	 * Until this is called, redisTemplate is null and every Redis command method here fails with a
	 * NullPointerException.
	 */
	@Override
	public void setOperator(RedisTemplate<String, Object> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	@Override
	public Set<String> keys(String key) {
		return redisTemplate.keys(key);
	}

	@Override
	public List<Object> executePipelined(PipelineTask pipelineTask) {
		// The callback returns null because executePipelined collects the replies of the commands
		// queued inside it, not the callback's own result. A new pipeline service is built for
		// each call and bound to this connection.
		return redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
			DefaultPipielineService pipielineService = new DefaultPipielineService(redisTemplate);
			pipielineService.setOperator(connection);
			pipelineTask.execute(pipielineService);
			return null;
		});
	}

	@Override
	public Boolean expire(String key, long time) {
		try {
			// A time of zero or less returns false without contacting Redis.
			return time > 0 ? redisTemplate.expire(key, time, TimeUnit.SECONDS) : false;
		} catch (Exception e) {
			super.logException(e);
			return false;
		}
	}

	@Override
	public Long getExpire(String key) {
		return redisTemplate.getExpire(key, TimeUnit.SECONDS);
	}

	@Override
	public Boolean hasKey(String key) {
		try {
			return redisTemplate.hasKey(key);
		} catch (Exception e) {
			super.logException(e);
			return false;
		}
	}

	@Override
	public void remove(String... key) {
		// Null or empty input does nothing instead of issuing a delete.
		if (key != null && key.length > 0) {
			redisTemplate.delete(Arrays.asList(key));
		}
	}

	@Override
	public Object get(String key) {
		return key == null ? null : redisTemplate.opsForValue().get(key);
	}

	@Override
	public Boolean set(String key, Object value) {
		// Passing -1 selects the no-expiry branch of the three-argument overload.
		return set(key, value, -1);
	}

	@Override
	public Boolean set(String key, Object value, long time) {
		try {
			// A time of zero or less stores the value with no expiry. For example, set(k, v, 30)
			// sets a 30-second expiry.
			if (time > 0) {
				redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
			} else {
				redisTemplate.opsForValue().set(key, value);
			}
			return true;
		} catch (Exception e) {
			super.logException(e);
			return false;
		}
	}

	@Override
	public Object getHashValue(String key, String hashKey) {
		return redisTemplate.opsForHash().get(key, hashKey);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Object> getHash(String key) {
		// The raw cast treats the Object-keyed entries map as String-keyed. This only holds when
		// the hash keys were written as strings.
		return (Map) redisTemplate.opsForHash().entries(key);
	}

	@Override
	public Boolean setHash(String key, Map<String, Object> hash) {
		return setHash(key, hash, -1);
	}

	@Override
	public Boolean setHash(String key, Map<String, Object> hash, long time) {
		try {
			redisTemplate.opsForHash().putAll(key, hash);
			// The hash is written first and the expiry applied afterwards. expire's false result
			// on failure is ignored, so this can still return true for a hash that has no TTL.
			if (time > 0) {
				expire(key, time);
			}
			return true;
		} catch (Exception e) {
			super.logException(e);
			return false;
		}
	}

	@Override
	public Boolean setHashValue(String key, String hashKey, Object value) {
		return setHashValue(key, hashKey, value, -1);
	}

	@Override
	public Boolean setHashValue(String key, String hashKey, Object value, long time) {
		try {
			redisTemplate.opsForHash().put(key, hashKey, value);
			if (time > 0) {
				expire(key, time);
			}
			return true;
		} catch (Exception e) {
			super.logException(e);
			return false;
		}
	}

	@Override
	public void removeHashValue(String key, String... hashKey) {
		// The cast to Object[] passes the keys as the varargs array itself rather than as one
		// element.
		redisTemplate.opsForHash().delete(key, (Object[]) hashKey);
	}

	@Override
	public Boolean hasHashKey(String key, String hashKey) {
		return redisTemplate.opsForHash().hasKey(key, hashKey);
	}

	@Override
	public Long getHashSize(String key) {
		return redisTemplate.opsForHash().size(key);
	}

	@Override
	public Long incrBy(String key, long num) {
		return redisTemplate.opsForValue().increment(key, num);
	}

	@Override
	public String getPrefixKey(String key) throws DWBusinessException {
		// Delegates using the default tenant prefix type as the name to look up in the provider.
		return getPrefixKey(DEFAULT_PREFIX_TYPE, key);
	}

	@Override
	public String getPrefixKey(String prefix, String key) throws DWBusinessException {
		// The provider picks the strategy for the prefix type, and that strategy builds the final
		// key. A DWBusinessException from either passes to the caller.
		return redisPrefixProvider.get(prefix).getPrefixKey(key);
	}
}
