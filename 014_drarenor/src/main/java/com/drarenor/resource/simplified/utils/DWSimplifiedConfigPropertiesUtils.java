package com.drarenor.resource.simplified.utils;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.config.ConfigPool;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * Simplified properties for normal environment
 * (Auto covers default configuration)
 * </pre>
 */
public class DWSimplifiedConfigPropertiesUtils {

	/**
	 * The logger is declared but the code shown here never writes to it.
	 */
	private static Log log = LogFactory.getLog(DWSimplifiedConfigPropertiesUtils.class);
	private static ConfigPool pool = ConfigPool.getInstance();

	public static final String GROUP_CONFIG_PREFIX = "config";

	/**
	 * <pre>
	 * get application config file by layer
	 * return filename =>application(layer identifier)
	 * </pre>
	 * 
	 * @param layer ignore layers setting if layer is less than or equal with -1
	 */
	public static Properties getApplicationProperties(int layer){

		// This throws IllegalArgumentException when the layer index is past the last extension
		// layer, and DWRuntimeException before layers are initialized.
		String resourceName = DWSimplifiedResourceUtils.getApplicationPropertiesName(layer, false);

		// This guard is never hit by the shown code, because getApplicationFileName always returns
		// at least "application".
		if(resourceName == null) {
			return null;
		}

		return pool.getProperties("classpath:", resourceName);
	}

	/**
	 * <pre>
	 * get group properties file by business layer (no override)
	 * return filename =>	config-G_[group_name](layer identifier) in classpath
	 * 
	 * Notice: if business layer is -1 (default layer or standard layer), 
	 * it will base on modular group structure to load properties:
	 * return filename =>	module in the module conf path of the group
	 * </pre>
	 * 
	 * @param groupName group name
	 * @param layer business layer, -1 is default layer(standard layer)
	 * @return Properties
	 */
	public static Properties getGroupProperties(String groupName, int layer) {

		// Only index -1 exactly takes the modular path. -2 or lower falls through to the classpath
		// name, which is built as the standard layer anyway.
		if (layer == DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD) {
			return pool.getProperties(DWPathUtils.getApplicationModuleConfPath(groupName), "module");
		}

		// With withExtensionName false the name is bare, e.g. "config-G_sales_L1" for group
		// "sales" at layer 0 when layers are "L1". The pool is given the name without
		// ".properties".
		String resourceName = getServiceGroupConfigFileName(groupName, layer, false);

		if(resourceName == null) {
			return null;
		}

		return pool.getProperties("classpath:", resourceName);
	}

	/**
	* <pre>
	* get platform config file
	* return filename =>platform in the platform conf path
	* </pre>
	*/
	public static Properties getPlatformProperties(){

		String propertiesName = "platform";
		return pool.getProperties(DWPathUtils.getPlatformConfPath(), propertiesName);
	}

	/**
	 * get group config properties name
	 * @param groupName group name
	 * @param businessLayer business layer
	 * @param withExtensionName properties file with extension name
	 * @return string name => config-G_[groupName](layer identifier)(.properties)
	 */
	public static String getServiceGroupConfigFileName(String groupName, int businessLayer, boolean withExtensionName) {
		// The null extension makes getFileName leave off the dot and extension entirely.
		return DWSimplifiedResourceUtils.getGroupFileName(groupName, businessLayer, GROUP_CONFIG_PREFIX, (withExtensionName ? "properties" : null));
	}
}
