/*
 * Queues Redis commands on a pipelined RedisConnection. Each call only sends the command, and its
 * reply is collected by the pipeline execution rather than returned here.
 */
package com.drarenor.app.redis.service;

import java.util.Map;

import org.springframework.data.redis.connection.RedisConnection;

/**
 * Redis commands sent on a pipelined connection; the replies are collected by the pipeline, so
 * every method returns nothing.
 */
public interface DWPipielineService extends BasicOperation<RedisConnection> {

	/**
	 * Binds the connection that every later command is written to. DefaultRedisService sets it
	 * before it runs the pipeline task.
	 */
	void setOperator(RedisConnection operator);

	void expire(String key, long time);

	void getExpire(String key);

	void hasKey(String key);

	void remove(String... key);

	void get(String key);

	void set(String key, Object value);

	void set(String key, Object value, long time);

	void getHashValue(String key, String hashKey);

	void getHash(String key);

	void setHash(String key, Map<String, Object> map);

	void setHash(String key, Map<String, Object> map, long time);

	void setHashValue(String key, String hashKey, Object value);

	void setHashValue(String key, String hashKey, Object value, long time);

	void removeHashValue(String key, String... hashKey);

	void hasHashKey(String key, String hashKey);

	void getHashSize(String key);

	void incrBy(String key, long num);
}
