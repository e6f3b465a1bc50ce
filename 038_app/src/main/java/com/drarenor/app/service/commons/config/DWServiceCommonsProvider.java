package com.drarenor.app.service.commons.config;

import com.drarenor.app.module.DWServiceInfo;

import java.util.List;
import java.util.Map;

/**
 * Services that an application supplies besides the ones the group scan finds (a bean of this type,
 * when there is one): interfaces and implementations by group, replacing a scanned group's lists.
 */
public interface DWServiceCommonsProvider {

	/**
	 * Keyed by service group name; each list holds service interface classes.
	 */
	Map<String, List<Class<?>>> getInterfaceServices();

	Map<String, List<DWServiceInfo>> getImplementServices();
}
