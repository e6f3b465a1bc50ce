/*
 * Wraps the in-memory cache so that each get reaches it only with probability cacheChance and
 * otherwise reports a miss; puts, removal and the background sweep are inherited unchanged.
 */
package com.drarenor.gateway.cache;

/**
 * 基于过期时间的实现，有丢弃率的缓存，即以概率将数据返回为空
 */
public class DWInMemoryChanceCache extends DWInMemoryCache implements DWCache {

    private final static double DEFAULT_MIN_CACHE_CHANCE = 0.35; // 默认缓存有效率下限

    private final static double DEFAULT_MAX_CACHE_CHANCE = 0.70; // 默认缓存有效率上限

    private double cacheChance; // 缓存有效率

    public DWInMemoryChanceCache() { // 使用默认清除周期
        super();
        // Picks a random rate in [0.35, 0.70) once per instance; e.g. a draw of 0.5 gives 0.35 +
        // 0.5 × 0.35 = 0.525.
        cacheChance = DEFAULT_MIN_CACHE_CHANCE + Math.random() * (DEFAULT_MAX_CACHE_CHANCE - DEFAULT_MIN_CACHE_CHANCE);
    }

    public DWInMemoryChanceCache(int cleanUpPreSecond) { // 自定义清除周期
        super(cleanUpPreSecond);
        cacheChance = DEFAULT_MIN_CACHE_CHANCE + Math.random() * (DEFAULT_MAX_CACHE_CHANCE - DEFAULT_MIN_CACHE_CHANCE);
    }

    public DWInMemoryChanceCache(double cacheChance) { // 使用默认清除周期
        this(cacheChance, DEFAULT_CLEAN_UP_PRE_SECOND);
    }

    /**
     * @param cleanUpPreSecond 预设清除无效key时间，单位：秒
     */
    public DWInMemoryChanceCache(double cacheChance, int cleanUpPreSecond) {
        super(cleanUpPreSecond);
        // Clamps the rate to [0, 1]. 1.5 becomes 1, so every get reaches the cache because
        // Math.random() is always below 1. -0.2 becomes 0, so every get returns null.
        if (cacheChance > 1) {
            this.cacheChance = 1;
        } else if (cacheChance < 0) {
            this.cacheChance = 0;
        } else {
            this.cacheChance = cacheChance;
        }
    }

    @Override
    public Object get(String key) throws Exception {
        // Null is returned even for a live key whenever the draw misses, so callers cannot tell a
        // skipped lookup from a real miss.
        if (isUseCache()) {
            return super.get(key);
        }
        return null;
    }

    /**
     * 永不过期
     * @param key
     * @param value
     * @throws Exception
     */
    @Override
    public void put(String key, Object value) throws Exception {
        put(key, value, -1);
    }

    public double getCacheChance() {
        return cacheChance;
    }

    private boolean isUseCache() {
        return Math.random() < cacheChance;
    }
}
