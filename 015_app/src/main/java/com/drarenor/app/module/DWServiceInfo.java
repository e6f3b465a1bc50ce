/*
 * Describes one service of a module and builds its instance lazily, once. getInstance uses
 * double-checked locking on the volatile instance field so that concurrent first callers share one
 * build, which goes through the static builder set by setServiceBuilder or, when none is set, the
 * no-argument constructor. A failed build is logged and replaced by a proxy that is cached like a
 * real instance, so later calls do not retry.
 */
package com.drarenor.app.module;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceBuilder;

import java.lang.reflect.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务信息: 所属模块(群组)、服务接口与其实作类; 服务实例由服务构建器建立后缓存
 */
public class DWServiceInfo {

	private static Log log = LogFactory.getLog(DWServiceInfo.class);

	/** 全局的服务构建器, 未设置时以无参构造函数建立实例 */
	private static DWServiceBuilder serviceBuilder;

	private final String moduleName;
	private final Class<?> interfaceType;
	private final Class<?> implementationType;
	private volatile DWService instance;

	public DWServiceInfo(String moduleName, Class<?> interfaceType, Class<?> implementationType) {
		this.moduleName = moduleName;
		this.interfaceType = interfaceType;
		this.implementationType = implementationType;
	}

	public static void setServiceBuilder(DWServiceBuilder builder) {
		serviceBuilder = builder;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public Class<?> getInterfaceType() {
		return this.interfaceType;
	}

	/**
	 * 取得服务实例. 建立失败(例如模块载入失败)时回传一个代理, 其每次呼叫都抛出服务停用异常.
	 */
	public DWService getInstance() {
		if (this.instance == null) {
			synchronized (this) {
				// The second null check inside the lock stops a thread that was waiting on the
				// lock from building a second instance.
				if (this.instance == null) {
					this.instance = this.createInstance();
				}
			}
		}
		return this.instance;
	}

	private DWService createInstance() {
		try {
			Object service = (serviceBuilder == null)
					? this.implementationType.getDeclaredConstructor().newInstance()
					: serviceBuilder.build(this.implementationType, this.moduleName);
			// A built object that does not implement DWService throws ClassCastException here,
			// which the catch also turns into the proxy.
			return (DWService) service;
		} catch (Exception e) {
			log.error("Create service failed! module=" + this.moduleName + ", service=" + this.interfaceType.getName(), e);
			return (DWService) Proxy.newProxyInstance(this.interfaceType.getClassLoader(),
					new Class<?>[] { this.interfaceType, DWService.class },
					new DWModuleSusspendedInvocationHandler(this, e));
		}
	}
}
