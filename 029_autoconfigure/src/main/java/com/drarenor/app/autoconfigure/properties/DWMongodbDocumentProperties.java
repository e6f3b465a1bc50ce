/*
 * Holds the packages to scan for document classes; the list starts empty rather than null, and the
 * setter replaces it whole.
 */
package com.drarenor.app.autoconfigure.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档设定: 扫描 @Document 类的包
 */
public class DWMongodbDocumentProperties {

	private List<String> basePackages = new ArrayList<>();

	public List<String> getBasePackages() {
		return basePackages;
	}

	public void setBasePackages(List<String> basePackages) {
		this.basePackages = basePackages;
	}
}
