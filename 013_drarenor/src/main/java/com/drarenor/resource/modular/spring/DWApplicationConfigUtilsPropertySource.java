/*
 * Builds one Properties-backed source from the platform, application, industry and customization
 * sets that DWPropertiesUtils returns, merged in that order. Each set is copied in with putAll, so
 * a key in a later set replaces the same key from an earlier one. Customization therefore beats
 * industry, which beats application, which beats platform. A null set is skipped.
 */
package com.drarenor.resource.modular.spring;

import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.merge.config.DWSourceAppAwareProperties;

import java.util.Properties;

import org.springframework.core.env.PropertiesPropertySource;

/**
 * <h2>應用配置讀取源</h2>
 * 
 */
public class DWApplicationConfigUtilsPropertySource extends PropertiesPropertySource {
	/**
	 * 應用配置讀取源名稱
	 */
	public static final String DAP_APPLICATION_PROPERTY_SOURCE = "dap-application-propertysource";
	
	/**
	 * Platform Config Properties Name
	 */
	protected static final String PLATFORM_CONFIG_PROPERTIES = "platform";
	/**
	 * Application Config Properties Name
	 */
	protected static final String APPLICATION_CONFIG_PROPERTIES = "application";
	
	/**
	 * The same Properties object passed to the superclass, kept so getProperties can return it.
	 */
	private Properties source;
	
    private DWApplicationConfigUtilsPropertySource(String name, Properties source) {
		super(name, source);
		this.source = source;
	}
    
    public Properties getProperties() {
		return source;
	}

    /**
     * Uses the fixed name that the initializer later looks up, removes and reorders.
     */
    public static DWApplicationConfigUtilsPropertySource createInstance(){
    	return createInstance(DAP_APPLICATION_PROPERTY_SOURCE);
    }
    
    public static DWApplicationConfigUtilsPropertySource createInstance(String name){
		Properties result = new DWSourceAppAwareProperties();
		
		// Example: if platform sets a=1 and customization sets a=2, the finished source returns
		// a=2.
		Properties platformProperties = DWPropertiesUtils.getPlatformProperties(PLATFORM_CONFIG_PROPERTIES);
		if (platformProperties != null) {
			result.putAll(platformProperties);
		}
		Properties applicationProperties = DWPropertiesUtils.getApplicationProperties(APPLICATION_CONFIG_PROPERTIES);
		if (applicationProperties != null) {
			result.putAll(applicationProperties);
		}
		Properties industryProperties = DWPropertiesUtils.getIndustryProperties(APPLICATION_CONFIG_PROPERTIES);
		if (industryProperties != null) {
			result.putAll(industryProperties);
		}
		
		Properties customizationProperties = DWPropertiesUtils.getCustomizationProperties(APPLICATION_CONFIG_PROPERTIES);
		if (customizationProperties != null) {
			result.putAll(customizationProperties);
		}
		
		return new DWApplicationConfigUtilsPropertySource(name, result);
    }
    
    

}
