/*
 * Supplies the three area codes used to pick per-area tables and query URLs, and returns them
 * together as a list.
 */
package com.drarenor.app.cloud.resources.indicator.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域
 */
public class UsageArea {

	public final static String PaaS = "paas";
	public final static String Test = "test";
	public final static String PROD="prod";

	/**
	 * Builds a new mutable list on each call, in the order paas, test, prod, so a caller can
	 * change its copy without affecting others.
	 */
	public static List<String> getAreaList(){
		List<String> areaList = new ArrayList<>();
		areaList.add(PaaS);
		areaList.add(Test);
		areaList.add(PROD);
		return areaList;
	}
}
