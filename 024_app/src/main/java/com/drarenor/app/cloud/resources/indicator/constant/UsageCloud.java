package com.drarenor.app.cloud.resources.indicator.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 云: the clouds the statistics center runs in, named in lower case ("aliyun"); display and setting
 * names use the capitalized form ("Aliyun").
 */
public class UsageCloud {

	public final static String Huawei = "huawei";
	public final static String Azure = "azure";
	public final static String Aliyun = "aliyun";

	/**
	 * A new mutable list on each call: huawei, azure, aliyun.
	 */
	public static List<String> getCloudList() {
		List<String> cloudList = new ArrayList<>();
		cloudList.add(Huawei);
		cloudList.add(Azure);
		cloudList.add(Aliyun);
		return cloudList;
	}

	/**
	 * "aliyun" gives "Aliyun"; null or empty stays as it is.
	 */
	public static String capitalize(String name) {
		if (name == null || name.isEmpty()) {
			return name;
		}
		// The rest is lowered as well, so "ALIYUN" also gives "Aliyun".
		return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
	}

	/**
	 * True when the first character is a lower-case letter.
	 */
	public static boolean checkTitleLowCase(String value) {
		// A first character that is not a letter, as in "1abc", gives false in both checks.
		return value != null && !value.isEmpty() && Character.isLowerCase(value.charAt(0));
	}

	/**
	 * True when the first character is an upper-case letter.
	 */
	public static boolean checkTitleUpCase(String value) {
		return value != null && !value.isEmpty() && Character.isUpperCase(value.charAt(0));
	}
}
