/*
 * Sends Redis commands straight to one RedisConnection, turning String keys, hash fields and
 * Object values into bytes with serializers taken from a RedisTemplate at construction. Every
 * command method returns void and drops the connection's reply, so replies can only be read from
 * the connection itself, which getOperator exposes. remove, get, getHashValue, getHash,
 * removeHashValue, hasHashKey and incrBy let exceptions reach the caller. The other command
 * methods catch any Exception and pass it to AbstractService.logException. The overloads that take
 * a time read it as seconds and set an expiry only when it is above zero.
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

public class DefaultPipielineService extends AbstractService implements DWPipielineService {

    /**
     * No method here reassigns it, so every command goes to the connection given to the
     * constructor.
     */
    private RedisConnection connection;

    /**
     * Each serializer may be null, in which case the raw helpers fall back to UTF-8 for keys and
     * field names, or pass byte[] values through unchanged.
     */
    private RedisSerializer keySerializer = null;

    private RedisSerializer valueSerializer = null;

    private RedisSerializer hashKeySerializer = null;

    private RedisSerializer hashValueSerializer = null;

    /**
     * The serializers are read once, so replacing one on the template later does not change how
     * this instance encodes data, and the template itself is not kept.
     */
    public DefaultPipielineService(RedisTemplate<String, Object> redisTemplate, RedisConnection connection) {
        this.keySerializer = redisTemplate.getKeySerializer();
        this.valueSerializer = redisTemplate.getValueSerializer();
        this.hashKeySerializer = redisTemplate.getHashKeySerializer();
        this.hashValueSerializer = redisTemplate.getHashValueSerializer();
        this.connection = connection;
    }

    @Override
    public void expire(String key, final long time) {
        try {
            // A time of zero or less sends nothing and leaves any current expiry on the key as it
            // is.
            if (time > 0) {
                byte[] rawKey = rawKey(key);
                // Converts seconds to milliseconds for PEXPIRE, e.g. time 30 gives 30000.
                Long rawTimeout = TimeoutUtils.toMillis(time, TimeUnit.SECONDS);

                try {
                    connection.pExpire(rawKey, rawTimeout);
                } catch (Exception e) {

                    // If PEXPIRE throws, the same timeout is retried in whole seconds through
                    // EXPIRE, and only when both fail are both exceptions logged, the first one
                    // before the fallback's.
                    try {
                        connection.expire(rawKey, TimeoutUtils.toSeconds(time, TimeUnit.SECONDS));
                    } catch (Exception ex) {
                        super.logException(e);
                        super.logException(ex);
                    }
                }

            }
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void getExpire(String key) {
        try {
            byte[] rawKey = rawKey(key);
            try {
                // Asks for the remaining life in seconds; if PTTL throws, TTL is tried instead,
                // and both errors are logged only if that also fails.
                connection.pTtl(rawKey, TimeUnit.SECONDS);
            } catch (Exception e) {

                try {
                    connection.ttl(rawKey, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    super.logException(e);
                    super.logException(ex);
                }
            }
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void hasKey(String key) {
        try {
            byte[] rawKey = rawKey(key);
            connection.exists(rawKey);
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void remove(String... key) {
        // A null or empty argument sends no command.
        if (key != null && key.length > 0) {
            if (key.length == 1) {
                byte[] rawKey = rawKey(key[0]);
                connection.del(rawKey);
            } else {
                // Several keys are de-duplicated through a HashSet before one DEL, e.g.
                // remove("a", "b", "a") sends two keys, in the set's order rather than the
                // argument order.
                Set<String> set = new HashSet<>(Arrays.asList(key));
                byte[][] rawKeys = rawKeys(set);
                connection.del(rawKeys);
            }
        }
    }

    @Override
    public void get(String key) {
        byte[] rawKey = rawKey(key);
        connection.get(rawKey);
    }

    @Override
    public void set(String key, Object value) {
        try {
            byte[] rawKey = rawKey(key);
            byte[] rawValue = rawValue(value);

            connection.set(rawKey, rawValue);
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void set(String key, Object value, final long time) {
        try {
            // A positive time uses SETEX with whole seconds, e.g. 60 keeps the value for 60
            // seconds. Zero or less falls back to a plain SET with no time limit.
            if (time > 0) {
                byte[] rawKey = rawKey(key);
                byte[] rawValue = rawValue(value);
                connection.setEx(rawKey, TimeoutUtils.toSeconds(time, TimeUnit.SECONDS), rawValue);
            } else {
                set(key, value);
            }

        } catch (Exception e) {
            super.logException(e);
        }
    }


    @Override
    public void getHashValue(String key, String hashKey) {
        byte[] rawKey = rawKey(key);
        byte[] rawHashKey = rawHashKey(hashKey);

        connection.hGet(rawKey, rawHashKey);
    }

    @Override
    public void getHash(String key) {
        byte[] rawKey = rawKey(key);

        connection.hGetAll(rawKey);

    }

    @Override
    public void setHash(String key, Map<String, Object> map) {
        try {
            // An empty map returns before any command, since HMSET needs at least one field. A
            // null map throws here, inside the try, so it is only logged.
            if (map.isEmpty()) {
                return;
            }

            byte[] rawKey = rawKey(key);
            // LinkedHashMap keeps the input map's iteration order; byte[] keys compare by
            // identity, so each source entry becomes its own field.
            Map<byte[], byte[]> hashes = new LinkedHashMap<>(map.size());

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                hashes.put(rawHashKey(entry.getKey()), rawHashValue(entry.getValue()));
            }

            connection.hMSet(rawKey, hashes);

        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void setHash(String key, Map<String, Object> map, final long time) {
        try {
            // Fields are written before the expiry because EXPIRE on a key that does not yet exist
            // does nothing. With an empty map no fields are written, but a positive time still
            // sets an expiry on whatever the key already holds.
            setHash(key, map);

            if (time > 0) {
                expire(key, time);
            }
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void setHashValue(String key, String hashKey, Object value) {
        try {
            byte[] rawKey = rawKey(key);
            byte[] rawHashKey = rawHashKey(hashKey);
            byte[] rawHashValue = rawHashValue(value);

            connection.hSet(rawKey, rawHashKey, rawHashValue);
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void setHashValue(String key, String hashKey, Object value, final long time) {
        try {
            // HSET runs first so the key exists when the expiry is applied; the expiry then covers
            // the whole hash, not just this field.
            setHashValue(key, hashKey, value);

            if (time > 0) {
                expire(key, time);
            }
        } catch (Exception e) {
            super.logException(e);
        }
    }


    @Override
    public void removeHashValue(String key, String... hashKey) {
        byte[] rawKey = rawKey(key);
        // Field names are serialized in argument order for a single HDEL.
        byte[][] rawHashKeys = rawHashKeys(hashKey);

        connection.hDel(rawKey, rawHashKeys);
    }

    @Override
    public void hasHashKey(String key, String hashKey) {
        byte[] rawKey = rawKey(key);
        byte[] rawHashKey = rawHashKey(hashKey);

        connection.hExists(rawKey, rawHashKey);
    }

    @Override
    public void getHashSize(String key) {
        try {
            byte[] rawKey = rawKey(key);

            connection.hLen(rawKey);
        } catch (Exception e) {
            super.logException(e);
        }
    }

    @Override
    public void incrBy(String key, long num) {
        byte[] rawKey = rawKey(key);
        // A negative num lowers the counter, since INCRBY accepts negative amounts.
        connection.incrBy(rawKey, num);
    }

    @Override
    public RedisConnection getOperator() {
        return this.connection;
    }


    /**
     * Without a key serializer, keys become their UTF-8 bytes, e.g. "user:1" gives six bytes.
     */
    private byte[] rawKey(String key) {
        if (keySerializer == null) {
            return key.getBytes(StandardCharsets.UTF_8);
        }
        return keySerializer.serialize(key);
    }

    private byte[][] rawKeys(Collection<String> keys) {
        // The array is sized from the collection and filled in its iteration order.
        final byte[][] rawKeys = new byte[keys.size()][];

        int i = 0;
        for (String key : keys) {
            rawKeys[i++] = rawKey(key);
        }
        return rawKeys;
    }

    private byte[] rawValue(Object value) {
        // A byte[] passes through untouched only when no value serializer is set; otherwise every
        // value, byte[] included, goes through the serializer.
        if (valueSerializer == null && value instanceof byte[]) {
            return (byte[]) value;
        }
        return valueSerializer.serialize(value);
    }

    private byte[] rawHashKey(String key) {
        // Field names follow the same UTF-8 fallback as keys but use the hash key serializer when
        // one is set.
        if (hashKeySerializer == null) {
            return key.getBytes(StandardCharsets.UTF_8);
        }
        return hashKeySerializer.serialize(key);
    }

    private byte[][] rawHashKeys(String... hashKeys) {
        // One slot per argument with no de-duplication, so a repeated field name is sent twice.
        final byte[][] rawHashKeys = new byte[hashKeys.length][];

        int i = 0;
        for (String hashKey : hashKeys) {
            rawHashKeys[i++] = rawHashKey(hashKey);
        }
        return rawHashKeys;
    }

    <HV> byte[] rawHashValue(HV value) {
        // Applies rawValue's byte[] pass-through rule, but with the hash value serializer.
        if (hashValueSerializer == null & value instanceof byte[]) {
            return (byte[]) value;
        }
        return hashValueSerializer.serialize(value);
    }
}
