/*
 * Keeps values in a concurrent map of soft references, each wrapping the value and an absolute
 * expiry time in milliseconds. get hides entries that were garbage-collected or are past expiry. A
 * daemon thread started by each constructor wakes every cleanUpPreSecond seconds and deletes such
 * entries from the map. Because even a never-expiring entry is held only softly, the collector may
 * still drop it under memory pressure.
 */
package com.drarenor.gateway.cache;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWInMemoryCache implements DWCache {

    private static final String CLEANER_THREAD_NAME = "DWInMemoryCache_cleaner";

    protected static final int DEFAULT_CLEAN_UP_PRE_SECOND = 60; // 预设清除无效key时间，60秒

    protected int cleanUpPreSecond; // 预设清除无效key时间（秒），默认60秒

    /**
     * 缓存容器
     */
    private final ConcurrentHashMap<String, SoftReference<CacheSupport>> cache
            = new ConcurrentHashMap<>();

    public DWInMemoryCache() {
        this.cleanUpPreSecond = DEFAULT_CLEAN_UP_PRE_SECOND;
        startCleanerThread();
    }

    /**
     * @param cleanUpPreSecond 预设清除无效key时间，单位：秒
     */
    public DWInMemoryCache(int cleanUpPreSecond) {
        // A zero or negative period falls back to the 60-second default.
        if (cleanUpPreSecond > 0) {
            this.cleanUpPreSecond = cleanUpPreSecond;
        } else {
            this.cleanUpPreSecond = DEFAULT_CLEAN_UP_PRE_SECOND;
        }
        startCleanerThread();
    }

    @Override
    public Object get(String key) throws Exception {
        SoftReference<CacheSupport> cacheSupport =  cache.getOrDefault(key, null);
        if (cacheSupport == null) {
            return null;
        }
        // 软引用可能已被GC回收
        CacheSupport support = cacheSupport.get();
        if (support == null || support.isExpired()) {
            return null;
        } else {
            return support.getValue();
        }
    }

    @Override
    public boolean isPresent(String key) throws Exception {
        // Checks only the map, so it returns true for an entry that has expired or been collected
        // but not yet swept, even though get would return null for it.
        return cache.containsKey(key);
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

    @Override
    public void put(String key, Object value, int aliveSecond) throws Exception {
        if (key == null) throw new IllegalArgumentException("key can't be null");

        // Example: aliveSecond 30 at time 1,000 ms gives expiry 31,000. -1 becomes the negative
        // sentinel for never expiring, while other negatives such as -5 yield a time already past,
        // so the entry reads as expired at once.
        long expiryTime = System.currentTimeMillis() + aliveSecond * 1000L;
        if (aliveSecond == -1) expiryTime = -1;

        cache.put(key, new SoftReference<>(new CacheSupport(value, expiryTime)));
    }

    @Override
    public void remove(String key) throws Exception {
        cache.remove(key);
    }

    @Override
    public int size() throws Exception {
        return cache.size();
    }

    @Override
    public void clear() throws Exception {
        cache.clear();
    }

    public int getCleanUpPreSecond() {
        return cleanUpPreSecond;
    }

    private void startCleanerThread() {
        Thread cleanerThread = new Thread(() -> {
            // Sweeps until interrupted; any exception, including the InterruptedException from
            // sleep, sets the interrupt flag again and so ends the loop.
            while(!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(cleanUpPreSecond * 1000);

                    // 清除无效key
                    for (Map.Entry<String, SoftReference<CacheSupport>> entry : cache.entrySet()) {
                        String key = entry.getKey();
                        SoftReference<CacheSupport> value = entry.getValue();
                        CacheSupport cacheSupport = value.get();
                        if (cacheSupport == null || cacheSupport.isExpired()) {
                            cache.remove(key);
                        }
                    }
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, CLEANER_THREAD_NAME);

        // Marked daemon so the sweeping thread does not keep the JVM running.
        cleanerThread.setDaemon(true);
        cleanerThread.start();
    }

    private class CacheSupport {
        private Object value;
        private long expiryTime;

        public CacheSupport(Object value, long expiryTime) {
            this.value = value;
            this.expiryTime = expiryTime;
        }

        /**
         * 负数则永不过期
         * @return
         */
        boolean isExpired() {
            // Any negative expiry counts as never expiring, not only -1; an expiry equal to the
            // current millisecond is still valid.
            if (0 > expiryTime)
                return false;
            return System.currentTimeMillis() > expiryTime;
        }

        public Object getValue() {
            return value;
        }
    }
}
