/*
 * Six integer codes, 0 through 5, each identifying one kind of usage that is measured.
 */
package com.drarenor.app.cloud.resources.indicator.constant;

/**
 * 使用量类型
 * 
 */
public class UsageType {

	public static int DESIGN_TIME = 0;
	public static int RUNTIME_TIME = 1;
	public static int STORAGE = 2;
	public static int TRAFFIC = 3;
	public static int DC_STORAGE = 4;
	public static int CU = 5;
}
