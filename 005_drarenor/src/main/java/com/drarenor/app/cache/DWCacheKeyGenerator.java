/*
 * Derives a Spring cache key from the DWCacheable annotation on the invoked method. generate reads
 * the first annotation's value and passes it to generateKey. generateKey then uses the first call
 * argument (value "token"), expands registered placeholders in the value, or falls back to a fixed
 * default. The placeholder suppliers live in one static map shared by every instance, so they must
 * be registered before keys that use them are generated.
 */
package com.drarenor.app.cache;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.cache.interceptor.KeyGenerator;

public class DWCacheKeyGenerator implements KeyGenerator {

    /** 
     * @see org.springframework.cache.interceptor.KeyGenerator#generate(java.lang.Object, java.lang.reflect.Method, java.lang.Object[]) 
     */
    @Override
    public Object generate(Object target, Method method, Object... params) {
        String dwCacheableValue = null;
        DWCacheable[] dwCacheables = null;
        DWCacheable dwCacheable =null;
        // When the method carries no DWCacheable the array is empty, the value stays null and the
        // key becomes "no_defined".
        dwCacheables = method.getAnnotationsByType(DWCacheable.class);
        if(dwCacheables!=null&&dwCacheables.length>0){
            dwCacheable = dwCacheables[0];//如果标记了多个注解，则取首个
            dwCacheableValue = dwCacheable.value();
        }
        return generateKey(dwCacheableValue,params);
    }
    private static Map<String, Supplier<String>> replacements = new LinkedHashMap<>();

    public static void registerReplacement(String replaceName, Supplier<String> replacement) {
        Objects.requireNonNull(replaceName);
        Objects.requireNonNull(replacement);

        replacements.put(replaceName, replacement);
    }
    /**
     * 生成缓存key
     * 1、缓存名称为token时，将第1个参数作为key
     * 2、缓存名称非token且非空时，
     *      2.1、value无占位符时取value直接作为key
     *      2.2、value有占位符，将已注册的替换值代入对应的占位符
     * 3、缓存名称为空时返回 no_defined
     */
    public static Object generateKey(String dwCacheableValue,Object... params){
        boolean isUserTokenCache =false;
        if("token".equals(dwCacheableValue)){
            isUserTokenCache = true;
        }
        String key=null;
        // 获取token
        if (isUserTokenCache){
            key = params[0].toString();
        }else if(dwCacheableValue != null && dwCacheableValue.trim().length()>0) {
            key = dwCacheableValue;
            // Placeholders are expanded in the LinkedHashMap's insertion order, and a supplier is
            // called only when its placeholder appears; e.g. "user_{tenant}" with tenant
            // registered to return "t1" gives "user_t1", and placeholders with no registered
            // supplier stay literal.
            for (Map.Entry<String, Supplier<String>> item : replacements.entrySet()) {
                if (key.contains("{" + item.getKey() + "}"))
                    key = key.replaceAll("\\{" + item.getKey() + "\\}", item.getValue().get());
            }
        }else{ // 未定义缓存名称时使用默认key
            key = "no_defined";
        }
        return key;
    }

}
