package com.drarenor.app.container.local.mock;

import java.util.Map;

/**
 * 所有模拟 Header 共用的服务实例. 模拟数据由各 DWMockMethod 回答, 本服务本身不持有数据, 故回传 null.
 */
public class DWMockServiceImp implements DWMockService {

	@Override
	public Object execute(Map<String, Object> parameters) throws Exception {
		return null;
	}
}
