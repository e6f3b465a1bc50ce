/*
 * Loads Spring XML bean definitions, with an extra "dwweb:" location scheme. The reader overrides
 * getResourceLoader so that the base reader resolves location patterns through the inner resolver.
 * For a "dwweb:" location, that resolver loads a properties file from the platform configuration
 * path and reads a comma-separated list of config names from it. It then wraps the XML text that
 * ConfigPool holds for each name in an in-memory DWSpringResource. Any other location is resolved
 * by the standard Spring pattern resolver.
 */
package com.drarenor.gateway.spring;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.common.config.ConfigPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 数位导入内用spring配置文件加载器。
 */
public class DWServerSpringResourceReader extends XmlBeanDefinitionReader {

	private static Log log = LogFactory.getLog(DWServerSpringResourceReader.class);

	public static final String DW_WEBPATH_URL_PREFIX = "dwweb:";
	public static final String ARGUMENT_SPRING_CONFIG_FILE_NAME = "platformSpringConfigFileNames";

	private DWResourcePatternResolver dwResourceLoader = new DWResourcePatternResolver();

	public DWServerSpringResourceReader(BeanDefinitionRegistry registry) {
		super(registry);

	}

	@Override
	public ResourceLoader getResourceLoader() {
		return this.dwResourceLoader;
	}

	/**
	 * 数位导入内用属性配置文件加载器的实现。
	 */
	public class DWResourcePatternResolver extends PathMatchingResourcePatternResolver {

		@Override
		public Resource[] getResources(String locationPattern) throws IOException {

			// Locations with the "dwweb:" prefix are built from platform configuration rather than
			// read from a path. All other locations go to the standard resolver at the bottom of
			// this method.
			if(locationPattern.startsWith(DW_WEBPATH_URL_PREFIX)) {

				/*
				 * 取得属性配置文件的名称。例如：
				 * dwweb:properties/server-spring-config.properties
				 * 去掉前缀后以 . 做为分割，取前段。结果是：
				 * properties/server-spring-config
				 */
				String resourceName = locationPattern.split(DW_WEBPATH_URL_PREFIX)[1];
				// Only the text before the first dot is kept, so "conf/app.v2.properties" becomes
				// "conf/app".
				String extensionRemoved = resourceName.split("\\.")[0];

				// 1. 取得平台配置路径下的属性配置。
				String path = DWPathUtils.getPlatformConfPath();
				Properties properties = DWPropertiesUtils.getProperties(path, extensionRemoved);

				// 2. 取得server端spring配置设定。
				List<String> springConfigs = this.getServerSpringConfigs(properties);

				// 3. 读取平台端spring设定。
				List<Resource> resources = new ArrayList<Resource>();
				for (String config : springConfigs) {
					// Each listed name becomes exactly one resource, even when ConfigPool returns
					// blank text; DWSpringResource then turns that blank text into an empty
					// stream.
					String xmlString = ConfigPool.getInstance().getPlatformSpringXml(config);

					// 利用DWSpringResource（继承ClassPathResource）读取设定
					ClassLoader classLoader = DWServerSpringResourceReader.class.getClassLoader();
					DWSpringResource resource = new DWSpringResource(config, xmlString, classLoader);
					Resource[] rsList = new Resource[] { resource };
					resources.addAll(Arrays.asList(rsList));

				}

				// The list is copied into an array because the overridden method must return
				// Resource[]; when no names are configured, the array is empty.
				Resource[] rsArray = new Resource[resources.size()];
				rsArray =  resources.toArray(rsArray);

				return rsArray;

			}

			return super.getResources(locationPattern);
		}

		private List<String> getServerSpringConfigs(Properties properties){
			List<String> result = new ArrayList<String>();
			
			String platformSpringConfigFileNames = properties.getProperty(ARGUMENT_SPRING_CONFIG_FILE_NAME);
			// A missing or empty property yields an empty list, so the "dwweb:" location then
			// contributes no resources.
			if(platformSpringConfigFileNames == null || platformSpringConfigFileNames.isEmpty()) {
				return result;
			}
			
			// Entries are kept exactly as written, with no trimming, so "a, b" gives "a" and " b".
			String[] fileNamesArray = platformSpringConfigFileNames.split(",");
			for (String fileName : fileNamesArray) {
				result.add(fileName);
			}

			// Entries are logged with zero-based indexes, for example "> 0. Spring config: a.".
			for(int i = 0; i < result.size(); i++){
				String eachConfigFileName = result.get(i);
				log.info("> " + i + ". " + "Spring config: "+eachConfigFileName+".");
			}

			return result;
		}

	}

}
