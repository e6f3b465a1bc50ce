package com.drarenor.app.container.local.mock;

import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * 模拟服务: 所有模拟 Header 的服务类型; 其方法 execute 以参数表调用
 */
public interface DWMockService extends DWService {

	/**
	 * Arguments arrive by parameter name, not by position.
	 */
	Object execute(Map<String, Object> parameters) throws Exception;
}
