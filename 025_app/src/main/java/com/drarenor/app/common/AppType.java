package com.drarenor.app.common;

/**
 * Kept only for compatibility; each constant names one layer of the configuration directory.
 */
@Deprecated
public enum AppType {
	APPLICATION, //开发目录应用类别
	INDUSTRY, //行业目录应用类别
	CUST//客製目录应用类别
}
