package com.drarenor.app.service;

/**
 * 服务构建器: 由服务类(Class)或实例建立可供调用的服务对象
 */
public interface DWServiceBuilder {

	/**
	 * @param service 服务类(Class)或服务实例
	 * @param moduleName 服务所属模块(群组)名称
	 */
	Object build(Object service, String moduleName) throws Exception;
}
