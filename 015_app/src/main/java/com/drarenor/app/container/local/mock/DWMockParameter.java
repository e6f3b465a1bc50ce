/*
 * Holds the fixed name and value type of one parameter of a mock method.
 */
package com.drarenor.app.container.local.mock;

/**
 * 模拟方法的参数: 名称与型别
 */
public class DWMockParameter {

	private final String name;
	private final Class<?> valueType;

	public DWMockParameter(String name, Class<?> valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return this.name;
	}

	public Class<?> getValueType() {
		return this.valueType;
	}

	@Override
	public String toString() {
		// A null type prints as "null", so a parameter named amount with type Integer shows as
		// amount:Integer.
		return this.name + ":" + ((this.valueType == null) ? "null" : this.valueType.getSimpleName());
	}
}
