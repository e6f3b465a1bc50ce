/*
 * Keeps one shared DWRedis per Redis alias. onCreate reads the provider's properties, where each
 * key is an alias and its value a CSV setting, and builds one DWRedis per entry. getDWRedis looks
 * them up, and onDestory releases each one, so lookups find nothing until onCreate has run.
 */
package com.drarenor.app.redis;

import com.obnenia.component.redis.api.RedisPropertiesProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@Deprecated
/**
 * Redis共用連線
 * 1.依據Redis別名從RedisPropertiesProvider取得Redis設定產生DWRedis物件
 *
 * 2.建立共用的Redis別名DWRedis物件,不同服務分享
 *
 * */
public class DWRedisManager {
    /**
     * Filled only by onCreate; calling it again replaces same-alias entries without releasing the
     * earlier DWRedis.
     */
    private Map<String, DWRedis> redisConnectionMap = new HashMap<>();

    private RedisPropertiesProvider redisPropertiesProvider;

    public DWRedisManager(RedisPropertiesProvider redisPropertiesProvider) {
        this.redisPropertiesProvider = redisPropertiesProvider;
    }

    //  依Redis別名取得DWRedis物件, 不存在時回傳null.
    public DWRedis getDWRedis(String redisName) {
        return redisConnectionMap.get(redisName);
    }

    public void onCreate() {
        Properties properties = redisPropertiesProvider.get();

        Set<Object> keys = properties.keySet();

        for (Object key : keys) {
            // Expects every property key to be a String; any other key type throws
            // ClassCastException.
            String redisName = (String) key;

            String csvSetting = properties.getProperty(redisName);
            DWRedis dwRedis = new DWRedis(redisName, csvSetting);

            redisConnectionMap.put(redisName, dwRedis);
        }
    }

    /**
     * Releases connections but leaves the entries in the map.
     */
    public void onDestory() {
        for (Map.Entry<String, DWRedis> entry : redisConnectionMap.entrySet()) {
            DWRedis value = entry.getValue();

            //  釋放Redis Connection
            value.onDestory();
        }
    }
}
