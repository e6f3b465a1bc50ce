/*
 * Takes scanned service interfaces and implementations in two shapes: every group at once in a map
 * keyed by group name, or one named group with its list.
 */
package com.drarenor.app.service;

import com.drarenor.app.module.DWServiceInfo;

import java.util.List;
import java.util.Map;

/**
 * 服务定义解析器: 由服务接口建立 Header, 由服务实作建立服务信息, 按群组(模块)注册
 */
public interface DWServiceDefinitionParser {

	void parseInterface(Map<String, List<Class<?>>> interfaceClassList);

	void parseInterface(String groupName, List<Class<?>> interfaceClassList);

	void parseImplementation(Map<String, List<DWServiceInfo>> implementationClassList);

	void parseImplementation(String groupName, List<DWServiceInfo> implementationClassList);
}
