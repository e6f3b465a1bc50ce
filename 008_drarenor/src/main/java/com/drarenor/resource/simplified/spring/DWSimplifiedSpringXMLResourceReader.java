/*
 * Loads Spring bean definitions from XML text held in ConfigPool rather than from files, by giving
 * the reader a resource loader that recognises four pseudo-locations. The locations
 * dw:platform:properties, dw:application:properties, dw:groups:default-spring-xml and anything
 * starting with dw:resource: become in-memory resources, and any other pattern goes to Spring's
 * normal path matching. Which XMLs to load comes from comma-separated name lists, read from the
 * environment or from each group's module config. Content that is null or empty is dropped, so no
 * resource is created for it.
 */
package com.drarenor.resource.simplified.spring;

import com.ctrip.framework.apollo.core.utils.StringUtils;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.module.DWModuleConfigUtils;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class DWSimplifiedSpringXMLResourceReader extends XmlBeanDefinitionReader {

    private static Log log = LogFactory.getLog(DWSimplifiedSpringXMLResourceReader.class);

    /**
     * These location strings are matched only inside DWResourcePatternResolver.getResources, as
     * exact strings or, for DW_RESOURCE_URL_PREFIX, as a prefix. They are not real URLs.
     */
    public static final String DW_PLATFORM_PROPERTIES_URL = "dw:platform:properties";

    public static final String DW_APPLICATION_PROPERTIES_URL = "dw:application:properties";

    public static final String DW_RESOURCE_URL_PREFIX = "dw:resource:";

    public static final String DW_GROUP_DEFAULT_SPRING_XML_URL = "dw:groups:default-spring-xml";

    /**
     * Environment key holding comma-separated platform XML names, for example "core,
     * security.xml".
     */
    public static final String CONFIG_KEY_PLATFORM_SPRING_XML_FILE_NAMES = "platformSpringConfigFileNames";

    /**
     * Read from the reader's environment for the application layer and from module config for each
     * group; SPRING_CONFIG_FILE_NAMES_SETTING is the same key under another name.
     */
    public static final String CONFIG_KEY_APPLICATION_OR_GROUP_SPRING_XML_FILE_NAMES = "springConfigFileNames";
    public static final String SPRING_CONFIG_FILE_NAMES_SETTING = CONFIG_KEY_APPLICATION_OR_GROUP_SPRING_XML_FILE_NAMES;
    private static final String SPRING_CONFIG_FILE_NAME = "spring-application.xml";

    /**
     * Inner (non-static) class instance, so it can read this reader's environment.
     */
    private DWResourcePatternResolver dwResourceLoader = new DWResourcePatternResolver();

    public DWSimplifiedSpringXMLResourceReader(BeanDefinitionRegistry registry) {
        super(registry);
    }

    /**
     * Location lookups made through getResourceLoader() go to dwResourceLoader instead of the
     * loader kept by the superclass.
     */
    @Override
    public ResourceLoader getResourceLoader() {
        return this.dwResourceLoader;
    }

    public class DWResourcePatternResolver extends PathMatchingResourcePatternResolver {

        @Override
        public Resource[] getResources(String locationPattern) throws IOException {

            ConfigPool configPool = ConfigPool.getInstance();
            // Passed to resources only for ClassPathResource identity; no content is read through
            // it.
            ClassLoader classLoader = DWSimplifiedSpringXMLResourceReader.class.getClassLoader();

            // 載入平台的 Spring config
            if (locationPattern.equals(DWSimplifiedSpringXMLResourceReader.DW_PLATFORM_PROPERTIES_URL)) {

                // If the property is absent this is null, getServerSpringConfigs returns null and
                // no platform resources are returned.
                String platformXMLs
                        = DWSimplifiedSpringXMLResourceReader.this.getEnvironment()
                          .getProperty(DWSimplifiedSpringXMLResourceReader.CONFIG_KEY_PLATFORM_SPRING_XML_FILE_NAMES);

                // try to load platform spring
                // the logic will apply include properties, not only resource.
                List<Resource> resources = new ArrayList<Resource>();
                List<String> springConfigs
                        = getServerSpringConfigs(DWSimplifiedSpringXMLResourceReader.DW_PLATFORM_PROPERTIES_URL, platformXMLs);
                if (springConfigs != null) {
                    for (String config : springConfigs) {
                        String xmlString;
                        // A name with an extension, such as "beans.xml", is a general ConfigPool
                        // resource; a bare name such as "core" is looked up as platform Spring
                        // XML.
                        if (FilenameUtils.getExtension(config).length() > 0) {
                            xmlString = configPool.getResource(config);
                        } else {
                            xmlString = configPool.getPlatformSpringXml(config);
                        }
                        DWSimplifiedSpringResource resource
                                = createResource(config, xmlString, classLoader);

                        if (resource != null) {
                            resources.add(resource);
                        }
                    }
                }

                Resource[] rsArray = new Resource[resources.size()];
                rsArray = resources.toArray(rsArray);

                return rsArray;
            }

            if (locationPattern.equals(DWSimplifiedSpringXMLResourceReader.DW_APPLICATION_PROPERTIES_URL)) {

                // try to load application spring
                List<Resource> resources = new ArrayList<Resource>();

                String applicationXMLs
                        = DWSimplifiedSpringXMLResourceReader.this.getEnvironment()
                          .getProperty(DWSimplifiedSpringXMLResourceReader.CONFIG_KEY_APPLICATION_OR_GROUP_SPRING_XML_FILE_NAMES);

                List<String> springConfigs
                        = getServerSpringConfigs(DWSimplifiedSpringXMLResourceReader.DW_APPLICATION_PROPERTIES_URL, applicationXMLs);
                // Null only when the property is unset. A blank value gives an empty list, which
                // loads nothing and skips this default.
                if (springConfigs == null) {

                    // Load default application spring if it does NOT use Name list
                    String xmlString = configPool.getApplicationSpringXml("spring");
                    DWSimplifiedSpringResource resource
                            = createResource("Application Layer Default Spring XML", xmlString, classLoader);
                    if (resource != null) {
                        resources.add(resource);
                    }

                    // Logged with sequence 0 and a fixed label, because there is no configured
                    // name list to number.
                    DWSimplifiedSpringXMLResourceReader.this.logSpringXMLReadToLoad(null
                            , DWSimplifiedSpringXMLResourceReader.DW_APPLICATION_PROPERTIES_URL, 0, "Application layer spring");

                } else {
                    for (String config : springConfigs) {
                        String resourceName;
                        String xmlString;
                        if (FilenameUtils.getExtension(config).length() > 0) {
                            resourceName = config;
                            xmlString = configPool.getResource(config);
                        } else {
                            // Bare names get a readable description; names with an extension keep
                            // the name itself as the description.
                            resourceName = "Application Layer Spring XML, Name = " + config;
                            xmlString = configPool.getApplicationSpringXml(config);
                        }
                        DWSimplifiedSpringResource resource
                                = createResource(resourceName, xmlString, classLoader);

                        if (resource != null) {
                            resources.add(resource);
                        }
                    }
                }

                Resource[] rsArray = new Resource[resources.size()];
                rsArray = resources.toArray(rsArray);

                return rsArray;
            }

            if (locationPattern.startsWith(DWSimplifiedSpringXMLResourceReader.DW_RESOURCE_URL_PREFIX)) {
                // The name is the text after the prefix, e.g. "dw:resource:extra.xml" gives
                // "extra.xml".
                String resourceName = locationPattern.split(DWSimplifiedSpringXMLResourceReader.DW_RESOURCE_URL_PREFIX)[1];
                String resourceString = ConfigPool.getInstance().getResource(resourceName);
                DWSimplifiedSpringResource resource = createResource(resourceName, resourceString, classLoader);
                // Missing or empty content yields an empty array rather than an error.
                if (resource == null) {
                    return new Resource[] {};
                }
                return new Resource[] { resource };
            }

            if (locationPattern.equals(DWSimplifiedSpringXMLResourceReader.DW_GROUP_DEFAULT_SPRING_XML_URL)) {
                return getGroupSpringXMLResources();
            }

            // Anything else, such as "classpath*:..." patterns, gets Spring's normal classpath and
            // file resolution.
            return super.getResources(locationPattern);
        }

        /**
         * Collects one group's resources. Unlike platform and application names, every name here
         * is fetched with getModuleSpringXml, whatever its extension.
         */
        private List<Resource> getGroupSpringXMLResources(String groupName) throws UnsupportedEncodingException {

            ClassLoader classLoader = DWSimplifiedSpringXMLResourceReader.class.getClassLoader();

            // try to load module spring
            List<String> springConfigs;
            String xmlFiles = DWModuleConfigUtils.getProperty(groupName, SPRING_CONFIG_FILE_NAMES_SETTING, null);
            springConfigs = getServerSpringConfigs(groupName, DWSimplifiedSpringXMLResourceReader.DW_GROUP_DEFAULT_SPRING_XML_URL, xmlFiles);
            List<Resource> resources = new ArrayList<>();
            // An unset property falls back to "spring-module.xml", but a blank one leaves an empty
            // list and loads nothing for the group.
            if (springConfigs == null) {
                springConfigs = Collections.singletonList("spring-module.xml");
                DWSimplifiedSpringXMLResourceReader.this.logSpringXMLReadToLoad(groupName
                        , DW_GROUP_DEFAULT_SPRING_XML_URL, 0, springConfigs.get(0));
            }

            ConfigPool configPool = ConfigPool.getInstance();

            for (String config : springConfigs) {
                String xmlString = configPool.getModuleSpringXml(groupName, config);
                String resourceDescription = "";
                // Naming the default file differently in the description tells the fallback apart
                // from an explicitly listed name.
                if (Objects.equals("spring-module.xml", config)) {
                    resourceDescription = String.format("Group [%s] Default Spring XML", groupName);
                } else {
                    resourceDescription = String.format("Group [%s] Spring XML, name = %s", groupName, config);
                }
                Resource resource = createResource(resourceDescription, xmlString, classLoader);

                // Unlike the platform and application paths, which skip missing content silently,
                // a missing group XML is logged as a warning before it is skipped.
                if (resource == null) {
                    log.warn(String.format("%s Resource is not exist!", resourceDescription));
                    continue;
                }

                resources.add(resource);
            }

            return resources;
        }

        /**
         * Concatenates every group's resources in the order the group names are returned.
         */
        private Resource[] getGroupSpringXMLResources() throws UnsupportedEncodingException {

            List<String> groupNames = DWSimplifiedResourceManager.getGroupNameList();
            List<Resource> allResources = new ArrayList<Resource>();
            for (String groupName : groupNames) {
                allResources.addAll(getGroupSpringXMLResources(groupName));
            }

            return allResources.stream().toArray(Resource[]::new);
        }

        // for platform and application properties 共用進入點
        private List<String> getServerSpringConfigs(String resourceLocation, String xmlFiles) {
            return getServerSpringConfigs(null, resourceLocation, xmlFiles);
        }

        private List<String> getServerSpringConfigs(String groupName, String resourceLocation, String xmlFiles) {
            // Null means "not configured" and lets callers use their default; this differs from a
            // blank value, which yields an empty list.
            if (xmlFiles == null) {
                return null;
            }

            List<String> result = new ArrayList<String>();

            if (StringUtils.isBlank(xmlFiles)) {
                return result;
            }

            // Names are trimmed, so "a.xml, b.xml" yields "b.xml" without the leading space; empty
            // entries from doubled commas are kept too.
            String[] fileNamesArray = xmlFiles.split(",");

            for (String fileName : fileNamesArray) {
                result.add(fileName.trim());
            }

            // log each file name to load
            for (int i = 0; i < result.size(); i++) {
                String eachConfigFileName = result.get(i);
                logSpringXMLReadToLoad(groupName, resourceLocation, i, eachConfigFileName);
            }

            return result;
        }

    }

    /**
     * Returns null for null or empty content. Whitespace-only content still makes a resource,
     * which then serves an empty stream.
     */
    private DWSimplifiedSpringResource createResource(String fileName
            , String fileContent, ClassLoader classLoader) {
        DWSimplifiedSpringResource resource = null;
        if (fileContent != null && fileContent.length() > 0) {
            resource = new DWSimplifiedSpringResource(fileName, fileContent, classLoader);
        }
        return resource;
    }

    /**
     * Example: a null group, "dw:platform:properties", 0 and "core" logs "> dw:platform:properties
     * No.0 Spring XML: core"; group "g1" adds the prefix "Group g1".
     */
    private void logSpringXMLReadToLoad(String groupName, String resourceLocation, int seq, String fileName) {
        String message;
        if (groupName == null || groupName.isEmpty()) { // for application and platform
            message = String.format("> %s No.%s Spring XML: %s"
                    , resourceLocation, seq, fileName);
        } else {
            message = String.format("Group %s> %s No.%s Spring XML: %s"
                    , groupName, resourceLocation, seq, fileName);
        }
        log.info(message);
    }

}
