package com.drarenor.gateway.cache;

/**
 * 缓存接口
 */
public interface DWCache {

    /**
     * 获取cache
     * @param key
     * @return
     * @throws Exception
     */
    Object get(String key) throws Exception;

    /**
     * 判断cache是否存在
     * @param key
     * @return
     * @throws Exception
     */
    boolean isPresent(String key) throws Exception;



    /**
     * 添加cache（永不过期）
     * @param key
     * @param value
     * @throws Exception
     */
    void put(String key, Object value) throws Exception;

    /**
     * 添加cache
     * @param key
     * @param value
     * @param aliveSecond 存活时间，单位秒，-1时则永不过期
     * @throws Exception
     */
    void put(String key, Object value, int aliveSecond) throws Exception;

    /**
     * 直接删除具体某key的cache
     * @param key
     * @throws Exception
     */
    void remove(String key) throws Exception;

    /**
     * 获取当前cache大小
     * @return
     * @throws Exception
     */
    int size() throws Exception;

    /**
     * 清除所有cache
     *
     * @throws Exception
     */
    void clear() throws Exception;
}
