/*
 * Holds the parser list for subclasses; a null list becomes an empty one, so subclasses can loop
 * over parsers with no null check.
 */
package com.drarenor.app.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务查找处理器的基类: 持有服务定义解析器, 子类找出服务后逐一交给解析器
 */
public abstract class DWAbstractServiceProcessor implements DWServiceLookupProcessor {

	protected List<DWServiceDefinitionParser> parsers;

	public DWAbstractServiceProcessor(List<DWServiceDefinitionParser> parsers) {
		this.parsers = (parsers == null) ? new ArrayList<>() : parsers;
	}
}
