/*
 * Marked deprecated, this class issues Redis key, string, hash and expiry commands on a
 * RedisConnection handed in through setOperator. Keys and values become bytes via the key, value,
 * hash-key and hash-value serializers copied from a RedisTemplate at construction. Every public
 * method runs its arguments through a private raw helper and then makes one connection call, or
 * two for the timed hash writes. Nothing is returned to the caller. Because each command method
 * uses the connection field, setOperator has to be called first. Exceptions are logged via
 * logException in most writers, but remove, get, getHashValue, getHash, removeHashValue,
 * hasHashKey and incrBy propagate them.
 */
package com.drarenor.app.redis.service;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.TimeoutUtils;
import org.springframework.data.redis.serializer.RedisSerializer;

@Deprecated
public class DefaultPipielinedService extends AbstractService implements DWPipielineService{
	/**
	 * Stays null until setOperator assigns it; all command methods read it.
	 */
	private RedisConnection connection;

	/**
	 * Filled from the template in the constructor. A null here makes rawKey use the key's UTF-8
	 * bytes.
	 */
	private RedisSerializer keySerializer = null;
	private RedisSerializer valueSerializer = null;
	private RedisSerializer hashKeySerializer = null;
	private RedisSerializer hashValueSerializer = null;

	public DefaultPipielinedService(RedisTemplate<String, Object> redisTemplate) {
		this.keySerializer = redisTemplate.getKeySerializer();
		this.valueSerializer = redisTemplate.getValueSerializer();
		this.hashKeySerializer = redisTemplate.getHashKeySerializer();
		this.hashValueSerializer = redisTemplate.getHashValueSerializer();
	}

	/**
	 * Takes seconds, and does nothing for zero or negative time. For example, time 60 is sent as a
	 * 60000 ms pExpire, with a 60-second expire tried only if pExpire throws. The logger sees both
	 * errors only when both calls fail.
	 */
	public void expire(String key, long time) {
		try {
			if (time > 0) {
				byte[] rawKey = rawKey(key);
				Long rawTimeout = TimeoutUtils.toMillis(time, TimeUnit.SECONDS);
				try {
					this.connection.pExpire(rawKey, rawTimeout);
				} catch (Exception e1) {
					try {
						this.connection.expire(rawKey, TimeoutUtils.toSeconds(time, TimeUnit.SECONDS));
					} catch (Exception e2) {
						super.logException(e1);
						super.logException(e2);
					}
				}
			}
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	/**
	 * pTtl is tried first, and ttl only after it throws, matching expire.
	 */
	public void getExpire(String key) {
		try {
			byte[] rawKey = rawKey(key);
			try {
				this.connection.pTtl(rawKey, TimeUnit.SECONDS);
			} catch (Exception e1) {
				try {
					this.connection.ttl(rawKey, TimeUnit.SECONDS);
				} catch (Exception e2) {
					super.logException(e1);
					super.logException(e2);
				}
			}
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	public void hasKey(String key) {
		try {
			byte[] rawKey = rawKey(key);
			this.connection.exists(rawKey);
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	/**
	 * Nothing is sent for a null or zero-length argument.
	 */
	public void remove(String... key) {
		if (key != null && key.length > 0) {
			if (key.length == 1) {
				byte[] rawKey = rawKey(key[0]);
				this.connection.del(new byte[][] { rawKey });
			} else {
				// The set removes repeats, so ("x","y","x") yields two raw keys, and the original
				// order is not kept.
				Set<String> set = new HashSet<>(Arrays.asList(key));
				byte[][] rawKeys = rawKeys(set);
				this.connection.del(rawKeys);
			}
		}
	}

	public void get(String key) {
		byte[] rawKey = rawKey(key);
		this.connection.get(rawKey);
	}

	public void set(String key, Object value) {
		try {
			byte[] rawKey = rawKey(key);
			byte[] rawValue = rawValue(value);
			this.connection.set(rawKey, rawValue);
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	/**
	 * time counts seconds. A non-positive value falls back to set(key, value), which applies no
	 * expiry.
	 */
	public void set(String key, Object value, long time) {
		try {
			if (time > 0) {
				byte[] rawKey = rawKey(key);
				byte[] rawValue = rawValue(value);
				this.connection.setEx(rawKey, TimeoutUtils.toSeconds(time, TimeUnit.SECONDS), rawValue);
			} else {
				set(key, value);
			}
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	public void getHashValue(String key, String hashKey) {
		byte[] rawKey = rawKey(key);
		byte[] rawHashKey = rawHashKey(hashKey);
		this.connection.hGet(rawKey, rawHashKey);
	}

	public void getHash(String key) {
		byte[] rawKey = rawKey(key);
		this.connection.hGetAll(rawKey);
	}

	public void setHash(String key, Map<String, Object> map) {
		try {
			// Returning early here means an empty map never reaches hMSet.
			if (map.isEmpty()) {
				return;
			}
			byte[] rawKey = rawKey(key);
			// Insertion order of the caller's entries is preserved in the fields sent.
			Map<byte[], byte[]> hashes = new LinkedHashMap<>(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				hashes.put(rawHashKey(entry.getKey()), rawHashValue(entry.getValue()));
			}
			this.connection.hMSet(rawKey, hashes);

		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	/**
	 * Sends the field write, then an expiry on the whole key as a second command. When time is
	 * zero or below, only the write happens.
	 */
	public void setHash(String key, Map<String, Object> map, long time) {
		try {
			setHash(key, map);
			if (time > 0) {
				expire(key, time);
			}
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	public void setHashValue(String key, String hashKey, Object value) {
		try {
			byte[] rawKey = rawKey(key);
			byte[] rawHashKey = rawHashKey(hashKey);
			byte[] rawHashValue = rawHashValue(value);
			this.connection.hSet(rawKey, rawHashKey, rawHashValue);
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	/**
	 * The expiry targets the entire hash key, not the single field.
	 */
	public void setHashValue(String key, String hashKey, Object value, long time) {
		try {
			setHashValue(key, hashKey, value);
			if (time > 0) {
				expire(key, time);
			}
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	public void removeHashValue(String key, String... hashKey) {
		byte[] rawKey = rawKey(key);
		byte[][] rawHashKeys = rawHashKeys(hashKey);
		this.connection.hDel(rawKey, rawHashKeys);
	}

	public void hasHashKey(String key, String hashKey) {
		byte[] rawKey = rawKey(key);
		byte[] rawHashKey = rawHashKey(hashKey);
		this.connection.hExists(rawKey, rawHashKey);
	}

	public void getHashSize(String key) {
		try {
			byte[] rawKey = rawKey(key);
			this.connection.hLen(rawKey);
		}
		catch (Exception e) {
			super.logException(e);
		}
	}

	public void incrBy(String key, long num) {
		byte[] rawKey = rawKey(key);
		this.connection.incrBy(rawKey, num);
	}

	private byte[] rawKey(String key) {
		if (this.keySerializer == null) {
			return key.getBytes(StandardCharsets.UTF_8);
		}

		return this.keySerializer.serialize(key);
	}

	@SuppressWarnings("unchecked")
	private byte[][] rawKeys(Collection<String> keys) {
		// Sized from the collection and filled in its iteration order.
		final byte[][] rawKeys = new byte[keys.size()][];

		int i = 0;
		for (String key : keys) {
			rawKeys[i++] = rawKey(key);
		}

		return rawKeys;
	}

	/**
	 * A byte array is returned as is only when valueSerializer is null. All other values are
	 * serialized by valueSerializer.
	 */
	private byte[] rawValue(Object value) {

		if (valueSerializer == null && value instanceof byte[]) {
			return (byte[]) value;
		}

		return this.valueSerializer.serialize(value);
	}

	private byte[] rawHashKey(String key) {
		if (this.hashKeySerializer == null) {
			return key.getBytes(StandardCharsets.UTF_8);
		}

		return this.hashKeySerializer.serialize(key);
	}

	private byte[][] rawHashKeys(String... hashKeys) {
		final byte[][] rawHashKeys = new byte[hashKeys.length][];
		int i = 0;

		for (String hashKey : hashKeys) {
			rawHashKeys[i++] = rawHashKey(hashKey);
		}
		return rawHashKeys;
	}

	<HV> byte[] rawHashValue(HV value) {
		// Uses the same byte-array pass-through as rawValue, keyed on hashValueSerializer.
		if (this.hashValueSerializer == null & value instanceof byte[])
			return (byte[]) value;

		return this.hashValueSerializer.serialize(value);
	}

    @Override
    public RedisConnection getOperator() {
        return connection;
    }

	/**
	 * Has to run before any command method. It swaps the connection used by every subsequent call.
	 */
	@Override
    public void setOperator(RedisConnection operator){
        this.connection = operator	;
    }
}
