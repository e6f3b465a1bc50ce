/*
 * Builds one Jedis connection pool for a named Redis server from a comma-separated setting string
 * and lends out connections from it. The constructor parses the setting through DWRedisSetting and
 * creates the pool at once, so getJedis works right after construction until onDestory closes the
 * pool.
 */
package com.drarenor.app.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Deprecated
public class DWRedis {

	private JedisPool _jedisPool;

	public DWRedis(String redisName, String csvSetting) {

		DWRedisSetting redisSetting = new DWRedisSetting(redisName, csvSetting);

		this.generateJedisPool(redisSetting);
	}

	public Jedis getJedis() {

		// Each call borrows a pooled connection; when maxTotal connections are already out, it
		// waits up to maxWaitMillis. Callers should close the returned Jedis so it goes back to
		// the pool.
		return _jedisPool.getResource();
	}

	public void onDestory() {

		_jedisPool.close();
	}

	private void generateJedisPool(DWRedisSetting redisSetting) {

		String host = redisSetting.getHost();
		int port = redisSetting.getPort();
		int timeout = redisSetting.getTimeout();

		int maxTotal = redisSetting.getMaxTotal();
		int maxIdle = redisSetting.getMaxIdle();
		int maxWaitMillis = redisSetting.getMaxWaitMillis();

		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();

		jedisPoolConfig.setMaxTotal(maxTotal);
		jedisPoolConfig.setMaxIdle(maxIdle);
		jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);

		// The timeout from the setting is used for both connecting and reading socket data.
		_jedisPool = new JedisPool(jedisPoolConfig, host, port, timeout);
	}
}
