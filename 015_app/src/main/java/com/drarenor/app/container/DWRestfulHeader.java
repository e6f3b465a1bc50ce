/*
 * Marks a header as RESTful; it adds nothing to DWHeader beyond its own type.
 */
package com.drarenor.app.container;

/**
 * RESTful 服务(以 @DWRestfulService 标注的接口)的 Header
 */
public class DWRestfulHeader extends DWHeader {

	public DWRestfulHeader(String groupName, String serviceName, Class<?> serviceType) {
		super(groupName, serviceName, serviceType);
	}
}
