/*
 * Builds a per-module property source by merging the application, industry and customization
 * module sets for one module name, in that order. A later set replaces any key an earlier one
 * defined. Unlike the application source, it starts from a plain Properties and has no platform
 * layer.
 */
package com.drarenor.resource.modular.spring;

import com.drarenor.app.common.DWPropertiesUtils;

import java.util.Properties;

import org.springframework.core.env.PropertiesPropertySource;

/**
 * <h2>模組配置讀取源</h2>
 * 
 */
public class DWModuleConfigUtilsPropertySource extends PropertiesPropertySource {
	
	
	
	public static final String MODULE_CONFIG_PROPERTIES = "module";
	/**
	 * 模組配置讀取源名稱
	 */
	public static final String DAP_MODULE_PROPERTY_SOURCE = "dap-module-propertysource";
	
    private DWModuleConfigUtilsPropertySource(String name, Properties source) {
		super(name, source);
	}

    /**
     * Every module's source gets this same default name; each module context receives its own
     * instance.
     */
    public static DWModuleConfigUtilsPropertySource createInstance(String moduleName){
    	return createInstance(moduleName, DAP_MODULE_PROPERTY_SOURCE);
    }
    
    /**
     * A null set is skipped, so a module with no settings still yields an empty source.
     */
    public static DWModuleConfigUtilsPropertySource createInstance(String moduleName, String propertySourceName){
		Properties result = new Properties();
		
		Properties applicationProperties = DWPropertiesUtils.getApplicationModuleProperties(MODULE_CONFIG_PROPERTIES, moduleName);
		if (applicationProperties != null) {
			result.putAll(applicationProperties);
		}
		Properties industryProperties = DWPropertiesUtils.getIndustryModuleProperties(MODULE_CONFIG_PROPERTIES, moduleName);
		if (industryProperties != null) {
			result.putAll(industryProperties);
		}
		
		Properties customizationProperties = DWPropertiesUtils.getCustomizationModuleProperties(MODULE_CONFIG_PROPERTIES, moduleName);
		if (customizationProperties != null) {
			result.putAll(customizationProperties);
		}
		
		return new DWModuleConfigUtilsPropertySource(propertySourceName, result);
    }
    
}
