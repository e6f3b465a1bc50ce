package com.drarenor.app.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存名称, 由 DWCacheKeyGenerator (bean dwCacheKeyGenerator) 做成缓存 key: "token" 以第一个参数为 key,
 * 其余以名称为 key, 名称中的 {token}、{appId} 等代入登记的值. 与
 * {@code @Cacheable(cacheNames = "dwapiplatform", keyGenerator = "dwCacheKeyGenerator")} 一起标在方法上.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWCacheable {

	/**
	 * Defaults to an empty name. The value is read by reflection at runtime, so RUNTIME retention
	 * is needed.
	 */
	String value() default "";
}
