/*
 * Keeps one DWRedis pool per name listed in the dw-redis.properties file. Each property key is a
 * Redis name and its value is the six-field CSV setting that DWRedisSetting parses. onCreate must
 * run before getDWRedis, which returns null for any name not in the file. onDestory closes every
 * pool that onCreate opened.
 */
package com.drarenor.app.redis;

import com.drarenor.app.common.DWPropertiesUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@Deprecated
public class DWRedisManager {

	private Map<String, DWRedis> redisConnectionMap = new HashMap<>();

	public DWRedis getDWRedis(String redisName) {

		return redisConnectionMap.get(redisName);
	}

	public void onCreate() {

		Properties properties = DWPropertiesUtils.getApplicationProperties("dw-redis.properties");

		Set<Object> keys = properties.keySet();

		for (Object key : keys) {

			String redisName = (String) key;

			String csvSetting = properties.getProperty(redisName);

			// A malformed value throws here, so onCreate stops and only the entries already added
			// stay in the map.
			DWRedis redis = new DWRedis(redisName, csvSetting);

			redisConnectionMap.put(redisName, redis);
		}
	}

	public void onDestory() {

		for (Map.Entry<String, DWRedis> entry : redisConnectionMap.entrySet()) {

			DWRedis value = entry.getValue();

			value.onDestory();
		}
	}
}
