/*
 * Declares the source from which the mock headers are read, as an array.
 */
package com.drarenor.app.container.local.mock;

/**
 * 提供模拟服务的 Header(各含其模拟方法与模拟数据)
 */
public interface DWMockInfoProvider {

	DWMockHeader[] getMockHeaders();
}
