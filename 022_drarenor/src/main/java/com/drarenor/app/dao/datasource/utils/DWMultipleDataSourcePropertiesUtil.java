/*
 * Locates the properties that configure multiple tenant data sources, choosing between a module's
 * own properties and the application's. Module-dependent lookups use an explicit module name or
 * else the current module from DWModuleClassLoader, and read application-level properties when no
 * module is known. The properties source name is kept in the static paramFileName, shared by every
 * caller, whereas getSqlByParamKey reads the "module" source regardless. File names configured for
 * config and tenant data lose their extension before loading.
 */
package com.drarenor.app.dao.datasource.utils;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.dao.datasource.DWDataSourceConstants;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.DWModulePropertiesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWMultipleDataSourcePropertiesUtil {
   
    private static Log _log = LogFactory.getLog(DWMultipleDataSourcePropertiesUtil.class);

	private static String _CLASSTAG = "[DWMultipleDataSourcePropertiesUtil] ";
	/**
	 * Static and mutable: calling paramFileName(String) changes it for every later lookup in the
	 * process.
	 */
	private static String paramFileName = "module";//参数默认存放在 module 中
	
	private static DWMultipleDataSourcePropertiesUtil multipleDataSourceUtil = new DWMultipleDataSourcePropertiesUtil();

	private static final String APPLICATION_CONFIG_PROPERTIES = "application";

	private static final String KEY_DAO_NAMES = "daoNamesMultipleDataSourceSupport";

	private static final String KEY_CONFIG_TYPE = "daoMultipleDataSourceConfigType";
	
	/**
	 * 指定获取参数的文件名(默认: module)
	 */
	public static DWMultipleDataSourcePropertiesUtil paramFileName(String paramFileName){
		// Changes the source for all callers, not just this one; the returned shared instance
		// holds no state of its own.
		DWMultipleDataSourcePropertiesUtil.paramFileName = paramFileName;
		return multipleDataSourceUtil;
	}
	
	@SuppressWarnings("deprecation")
	public static String getSqlByParamKey(String key, String... params) {
		String queryModuleName;
		// Only the first element counts; a null or empty array falls back to the current module.
		if(params != null && params.length > 0){//如果指定要查询的模块，则从指定模块中查询
			queryModuleName = params[0];
		} else {
			//模块中获取，先使用动态模块classloader模块名
			queryModuleName = DWModuleClassLoader.getCurrentModuleName();
		}

		String propertiesName = "module";
		String daoMultipleDataSourceSupport = "";
		
		if(queryModuleName != null){
			daoMultipleDataSourceSupport = DWModulePropertiesUtils.getProperty(propertiesName, queryModuleName, key);
		} else {
			daoMultipleDataSourceSupport = DWApplicationPropertiesUtils.getProperty(propertiesName, key);
		}
		return daoMultipleDataSourceSupport;
	}
	


	public static Properties getMultipleDataSourceConfig(){
		String currentModuleName = DWModuleClassLoader.getCurrentModuleName();
		Properties configData = getMultipleDataSourceConfig(currentModuleName);
		return configData;
	}

	public static Properties getMultipleDataSourceProperties(String moduleName){
		Properties result = null;
		// A blank module name, including null, reads the "application" properties; otherwise the
		// paramFileName source of that module is read.
		if(StringUtils.isNotBlank(moduleName)){
			result = DWPropertiesUtils.getApplicationModuleProperties(paramFileName, moduleName);
		} else {
			result = DWPropertiesUtils.getApplicationProperties(APPLICATION_CONFIG_PROPERTIES);
		}
		return result;
	}
	
	public static Properties getMultipleDataSourceConfig(String moduleName){
		String propertiesFileName = "";
		if(moduleName != null){
			// When the daoMultipleDataSourceConfigProperties setting is absent,
			// datasource-config.yaml is used, which getProperties then loads as
			// "datasource-config".
			propertiesFileName = DWModulePropertiesUtils.getProperty(paramFileName, moduleName, "daoMultipleDataSourceConfigProperties","datasource-config.yaml");
		} else {
			propertiesFileName = DWApplicationPropertiesUtils.getProperty(paramFileName, "daoMultipleDataSourceConfigProperties","datasource-config.yaml");
		}
		Properties configData = getProperties(propertiesFileName);
		return configData;
	}
	
	public static Properties getMultipleDataSourceTenant(){
		String currentModuleName = DWModuleClassLoader.getCurrentModuleName();
		Properties tenantData = getMultipleDataSourceTenant(currentModuleName);
		return tenantData;
	}

	/**
	 * Names of the DAO beans whose tenants get data sources of their own (setting
	 * daoNamesMultipleDataSourceSupport, comma separated); empty when none is set.
	 */
	public static List<String> getDaoBeanNamesList() {
		String daoNames = getSqlByParamKey(KEY_DAO_NAMES);
		List<String> result = new ArrayList<>();
		if (StringUtils.isNotBlank(daoNames)) {
			// For example, " daoA, ,daoB" gives [daoA, daoB]: blank items are skipped and the rest
			// are trimmed.
			for (String daoName : daoNames.split(",")) {
				if (StringUtils.isNotBlank(daoName)) {
					result.add(daoName.trim());
				}
			}
		}
		return result;
	}

	/**
	 * Class of the tenant data sources of a module (setting daoMultipleDataSourceConfigType):
	 * DWTenantDataSource (tables) unless set, e.g. to DWTenantDataSourceByFile.
	 */
	public static String getMultipleDataSourceConfigType(String moduleName) {
		// A null moduleName reaches getSqlByParamKey as params {null}, so the application
		// properties decide instead of the current module.
		String configType = getSqlByParamKey(KEY_CONFIG_TYPE, moduleName);
		return StringUtils.isNotBlank(configType) ? configType.trim() : DWDataSourceConstants.KEY_MULTIPLE_CONFIG_DEFAULT_CLAZZ_NAME;
	}

	public static Properties getMultipleDataSourceTenant(String moduleName){
		String propertiesFileName = "";
		if(moduleName != null){
			propertiesFileName = DWModulePropertiesUtils.getProperty(paramFileName, moduleName, "daoMultipleDataSourceTenantProperties","datasource-tenant.yaml");
		} else {
			propertiesFileName = DWApplicationPropertiesUtils.getProperty(paramFileName, "daoMultipleDataSourceTenantProperties","datasource-tenant.yaml");
		}
		Properties tenantData = getProperties(propertiesFileName);
		return tenantData;
	}
	
	public static String getParamFileName(){
		return paramFileName;
	}
	
	private static Properties getProperties(String propertiesFileName) {
        Properties result = new Properties();
        // A blank file name yields an empty Properties rather than null.
        if (StringUtils.isNotBlank(propertiesFileName)) {
        	result =  DWPropertiesUtils.getApplicationProperties(removeExtensionName(propertiesFileName));
        }
        return result;
    }

	private static String removeExtensionName(String fileName) {
		// Cuts at the first dot, so "datasource-tenant.yaml" becomes "datasource-tenant" and
		// "a.b.yaml" becomes "a"; a name without a dot is returned as is.
		if(fileName.contains(".")){
			fileName = fileName.substring(0, fileName.indexOf("."));
		}
		return fileName;
	}
}
