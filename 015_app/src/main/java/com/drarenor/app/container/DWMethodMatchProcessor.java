/*
 * Defines a hook that may edit a service's methods, grouped by name, before any method is looked
 * up by name.
 */
package com.drarenor.app.container;

import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.List;
import java.util.Map;

/**
 * 方法比对前的处理: 可在依名称查找方法之前调整服务的方法表(方法名称 -> 同名方法列表)
 */
public interface DWMethodMatchProcessor {

	void process(Map<String, List<DWMethod>> methodMap, DWServiceLocationInfo locationInfo);
}
