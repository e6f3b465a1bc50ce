/*
 * Looks up service groups by name: whether a group exists and whether it is loaded are separate
 * questions, and each group can expose its own Spring context.
 */
package com.drarenor.app.service;

import java.util.Set;

import org.springframework.context.ApplicationContext;

/**
 * 服務群組資訊: 群組是否存在、是否已載入, 以及群組的 Spring 上下文
 */
public interface DWServiceGroupInfoProvider {

	boolean isExists(String groupName);

	boolean isLoaded(String groupName);

	Set<String> getNames();

	ApplicationContext getSpringContext(String groupName);
}
