/*
 * Keeps a process-wide, static registry of service group sources and of mappings from simplified
 * resource names to modular ones. A constructor call sets the excluded group list; registerGroup
 * then files each source under its group name and business layer, and records default
 * module.properties mappings for the standard layer and every extension layer.
 * completeInitialization closes registration, after which getGroupNameList and
 * getModularMappingResourceAsStream pass checkInitStatus, which a thread may bypass between
 * suspendCheckStatus and resumeCheckStatus. The create methods build DWSimplifiedResourceInfo
 * objects whose group, layer and modular name tell getModularMappingResourceAsStream where to open
 * a file in a directory source or an entry in a jar source.
 */
package com.drarenor.resource.simplified;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.resource.simplified.utils.DWSimplifiedConfigPropertiesUtils;
import com.drarenor.resource.simplified.utils.DWSimplifiedI18nPropertiesUtils;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every service group resource will register in this manager.
 */
public class DWSimplifiedResourceManager {
    /**
     * Logger.
     */
    private static Log log = LogFactory.getLog(DWSimplifiedResourceManager.class);

    /**
     * Initialization completed flag, when startup, this field value will be
     * false, after all group register completed, this value will change to true.
     */
    private static boolean completed = false;

    /**
     * Per-thread flag; while it holds TRUE, checkInitStatus returns without looking at completed,
     * so that thread can read the registry during startup.
     */
    private static ThreadLocal<Boolean> suspendCheckStatus = new ThreadLocal<>();

    /**
     * Real service group location info.
     */
    private static Map<String, DWGroupLocationManager> locationInfoMap = new HashMap<>();

    /**
     * Resource name simple specification for modular service group.
     */
    private static final String RESOURCE_NAME_MODULAR_MODULE_PROPERTIES = "module.properties";

    /**
     * Default spring xml resource name for modular service group.
     */
    private static final String RESOURCE_NAME_MODULAR_MODULE_DEFAULT_SPRING_XML_NAME = "spring-module";

    /**
     * Default spring xml resource name for simplified service group.
     */
    private static final String RESOURCE_NAME_SIMPLIFIED_GROUP_DEFAULT_SPRING_XML_NAME = "spring";

    /**
     * Shared cache of mapping infos keyed by simplified resource name; createResourceInfo stores
     * defaults under File.separator plus the name, and the create lookups below hit those defaults
     * only when given a key that matches exactly.
     */
    private static Map<String, DWSimplifiedResourceInfo> groupDefaultResourceInfo = new HashMap<>();

    /**
     * Starts null and is replaced by every constructor call, so isGroupExcluded needs a manager to
     * have been constructed first.
     */
    private static List<String> excludedGroupList;

    public DWSimplifiedResourceManager(List<String> excludeGroupList) {

        // A null argument becomes an empty list, so isGroupExcluded then returns false for every
        // name.
        if (excludeGroupList == null) {
            excludeGroupList = Collections.emptyList();
        }

        excludedGroupList = excludeGroupList;

        log.warn(String.format("*** DAP Excluded Group List: %s", excludeGroupList));
    }

    /**
     * Register group location.
     */
    public void registerGroup(DWSimplifiedGroupLocationInfo groupInfo) {

        // After completeInitialization the registry is fixed, and any further registration throws
        // instead of adding sources.
        if (completed) {
            throw new DWRuntimeException("DWSimplifiedResourceManager is completed, you can not register group any more, please contact DAP for this issue.");
        }

        // Sources sharing a name share one DWGroupLocationManager; the first source with a new
        // name creates it.
        DWGroupLocationManager groupResourceInfo = locationInfoMap.computeIfAbsent(groupInfo.getName(), key -> new DWGroupLocationManager(groupInfo.getName()));

        createResourceInfo(groupInfo, groupResourceInfo);
    }

    private void createResourceInfo(DWSimplifiedGroupLocationInfo groupInfo, DWGroupLocationManager groupResourceInfo) {

        // Register default module.properties
        String simplifiedResourcePrefix = File.separator;
        // Default mapping for the standard layer; registering another source of the same group
        // recomputes the same keys and replaces the stored infos.
        DWSimplifiedResourceInfo resourceInfo = createDefaultConfigMappingInfo(groupInfo.getName(), DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD);
        groupDefaultResourceInfo.put(simplifiedResourcePrefix + resourceInfo.getSimplifiedResourceName(), resourceInfo);

        // The loop bound is inclusive, e.g. a max extension index of 2 adds layers 0, 1 and 2, so
        // four default entries exist per group counting the standard one.
        for (int i = 0; i <= DWSimplifiedResourceUtils.getBusinessExtensionMaxLayerIndex(); i++) {
            resourceInfo = createDefaultConfigMappingInfo(groupInfo.getName(), i);
            groupDefaultResourceInfo.put(simplifiedResourcePrefix + resourceInfo.getSimplifiedResourceName(), resourceInfo);
        }

        groupResourceInfo.registerSource(groupInfo);
    }

    /**
     * Flips the static completed flag and logs the property names that isInitializationCompleted
     * saw requested before this point.
     */
    public synchronized void completeInitialization() {
        completed = true;

        Log log = LogFactory.getLog(DWSimplifiedResourceManager.class);

        log.warn("Before DWSimplifiedResourceManager Reday, there are some request for theses property: " + incompleteRequestPropertyNameSet);
    }

    /**
     * Filled only while completed is false and read only by the completion log.
     */
    private static Set<String> incompleteRequestPropertyNameSet = new HashSet<>();

    /**
     * Ready for accept request.
     */
    public static boolean isInitializationCompleted(String propertyName) {
        // Records each early request so it appears in the log written by completeInitialization.
        if (!completed) {
            incompleteRequestPropertyNameSet.add(propertyName);
        }

        return completed;
    }

    public static boolean isGroupExcluded(String groupName) {
        return excludedGroupList.contains(groupName);
    }

    public static void suspendCheckStatus() {
        suspendCheckStatus.set(true);
    }

    public static void resumeCheckStatus() {
        suspendCheckStatus.remove();
    }

    private static void checkInitStatus() {

        // A suspended thread skips the check even before completion; resumeCheckStatus removes the
        // flag and restores checking for that thread.
        if (Boolean.TRUE.equals(suspendCheckStatus.get())) {

            // It is suspend.
            return;

        } else if (!completed) {
            throw new DWRuntimeException(
                    "DWSimplifiedResourceManager is not ready, please contact DAP for this issue.");
        }
    }

    /**
     * Get all service group name list.
     */
    public static List<String> getGroupNameList() {
        checkInitStatus();
        // Returns a new list, so callers may change it; the order follows HashMap iteration, not
        // registration order.
        return new ArrayList<>(locationInfoMap.keySet());
    }

    /**
     * Get URL for source list by priority (higher business layer first).
     */
    public static List<URL> getGroupSourcePriorityList() {

        // Does not call checkInitStatus, so it also answers during registration with whatever has
        // been registered so far.
        List<URL> urls = new ArrayList<>();

        for (DWGroupLocationManager locationManager : locationInfoMap.values()) {

            // Only layers inside one group are ordered, highest first; e.g. a group with layers 0
            // and 2 yields layer 2's URLs, then layer 0's, each in registration order, while
            // groups come in HashMap order.
            List<URL> subUrlList = locationManager.layerMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.reverseOrder()))
                    .flatMap(entry -> entry.getValue().stream()).map(locationInfo -> locationInfo.getData()).collect(
                            Collectors.toList());

            urls.addAll(subUrlList);
        }

        return urls;
    }

    /**
     * Get InputStream of service group modular mapping resource in the layer
     * given by the resource info.
     *
     * @param resourceInfo Mapping resource info.
     * @return InputStream.
     */
    public static InputStream getModularMappingResourceAsStream(DWSimplifiedResourceInfo resourceInfo) {
        checkInitStatus();
        // Resolves the group by the info's group name; an unknown group gives null rather than an
        // exception.
        DWGroupLocationManager groupResourceInfo = locationInfoMap.get(resourceInfo.getGroupName());

        if (groupResourceInfo == null) {
            return null;
        }

        return groupResourceInfo.getModularMappingResourceAsStream(resourceInfo.getLayerIndex(), resourceInfo.getModularResourceName());
    }

    /**
     * Holds the sources of one group keyed by business layer; each list keeps registration order,
     * and that order decides which source is searched first.
     */
    private static class DWGroupLocationManager {
        private String name;

        // Key = business layer, Value = List of DWSimplifiedGroupLocationInfo
        private Map<Integer, List<DWSimplifiedGroupLocationInfo>> layerMap = new HashMap<>();

        private DWGroupLocationManager(String name) {
            this.name = name;
        }

        /**
         * Register the source.
         */
        private void registerSource(DWSimplifiedGroupLocationInfo groupInfo) {
            // Guards against filing a source under another group's manager, since registerGroup
            // looks the manager up by the same name.
            if (!Objects.equals(name, groupInfo.getName())) {
                throw new IllegalStateException(
                        "You can not register different group location info! please contact DAP for this issue.");
            }

            List<DWSimplifiedGroupLocationInfo> list = layerMap.computeIfAbsent(groupInfo.getBusinessLayer(), key -> new ArrayList<>());
            list.add(groupInfo);
        }

        private InputStream getModularMappingResourceAsStream(int layerIndex, String modularResourceName) {

            // Only the exact layer from the mapping is searched; there is no fallback to
            // neighbouring layers.
            List<DWSimplifiedGroupLocationInfo> groupSourceList = layerMap.get(layerIndex);

            if (groupSourceList == null) {
                // No that layer
                return null;
            }

            InputStream inputStream = null;

            // Get resource input stream.
            // It will return first found stream.
            for (DWSimplifiedGroupLocationInfo groupSource : groupSourceList) {
                inputStream = getModularMappingResourceAsStream(groupSource, modularResourceName);

                if (inputStream != null) {
                    break;
                }
            }

            return inputStream;
        }

        private InputStream getModularMappingResourceAsStream(DWSimplifiedGroupLocationInfo groupSource, String modularResourceName) {
            try {
                // Directory sources are read as plain files; any other source is opened as a jar
                // archive.
                if (groupSource.isClassPath()) {
                    return getModularMappingResourceAsStreamInClassPath(DWSimplifiedGroupLocationInfo.createClassPath(groupSource), modularResourceName);
                } else {
                    // Jar entry names always use '/', so the platform separator is converted, e.g.
                    // "conf\module.properties" on Windows becomes "conf/module.properties";
                    // Pattern.quote and quoteReplacement keep a backslash from being read as a
                    // regex or replacement escape.
                    modularResourceName = modularResourceName.replaceAll(Pattern.quote(File.separator), Matcher.quoteReplacement("/"));
                    return getModularMappingResourceAsStreamInJarFile(DWSimplifiedGroupLocationInfo.createJarFile(groupSource), modularResourceName);
                }
            } catch (URISyntaxException | IOException e) {
                // A bad URI or unreadable archive is logged and treated as not found, letting the
                // caller try the next source.
                log.warn("Can't not get modular mapping resource input stream", e);
            }
            return null;
        }

        /**
         * Get modular mapping resource.
         *
         * @param resourceName Modular mapping resource name.
         * @return InputStream.
         */
        private InputStream getModularMappingResourceAsStreamInClassPath(File classPath, String resourceName) throws FileNotFoundException {
            // The name is resolved relative to the source directory; a missing path or a directory
            // gives null, and the caller must close a returned stream.
            File resourceFile = new File(classPath, resourceName);

            if (resourceFile.isFile()) {
                return new FileInputStream(resourceFile);
            }

            return null;
        }

        private InputStream getModularMappingResourceAsStreamInJarFile(JarFile jarFile, String resourceName) throws IOException {
            ZipEntry moduleZipEntry = jarFile.getEntry(resourceName);
            InputStream inputStream = null;

            if (moduleZipEntry != null) {
                InputStream zipInputStream = jarFile.getInputStream(moduleZipEntry);
                // Reads the whole entry into memory so the returned stream stays readable after
                // the jar is closed below.
                inputStream = IOUtils.toBufferedInputStream(zipInputStream);
            }
            // Closed whether or not the entry was found, since each lookup opens a new JarFile.
            jarFile.close();

            return inputStream;
        }
    }


    /**
     * Returns the cached info for this key, creating one with only a simplified name and no
     * modular name on first use; later calls return the same instance, including a registered
     * default.
     */
    public static DWSimplifiedResourceInfo createNoneMappingInfo(String simplifiedResourceName) {
        DWSimplifiedResourceInfo resourceInfo = groupDefaultResourceInfo.computeIfAbsent(simplifiedResourceName, key -> new DWSimplifiedResourceInfo(key));
        return resourceInfo;
    }

    public static DWSimplifiedResourceInfo createConvertingInfo(String simplifiedResourceName, String convertingName) {
        // The key is simplifiedResourceName but a new info stores convertingName as its simplified
        // name; when the key already exists, convertingName is ignored and the cached info is
        // returned.
        DWSimplifiedResourceInfo resourceInfo = groupDefaultResourceInfo.computeIfAbsent(simplifiedResourceName, key -> new DWSimplifiedResourceInfo(convertingName));
        return resourceInfo;
    }

    /**
     * Maps this layer's group config file to the platform-separated "conf" path of
     * module.properties; the result is not cached here.
     */
    public static DWSimplifiedResourceInfo createDefaultConfigMappingInfo(String groupName, int layerIndex) {
        DWSimplifiedResourceInfo mappingInfo = new DWSimplifiedResourceInfo(groupName, layerIndex);
        String groupResourceName = DWSimplifiedConfigPropertiesUtils.getServiceGroupConfigFileName(groupName, layerIndex, true);
        mappingInfo.setMapping(groupResourceName, "conf" + File.separator + RESOURCE_NAME_MODULAR_MODULE_PROPERTIES);
        return mappingInfo;
    }

    public static List<DWSimplifiedResourceInfo> createI18nMappingInfo(int layerIndex, String baseName, Locale locale) {

        String[] i18nNames = DWSimplifiedI18nPropertiesUtils.getI18nFileNames(layerIndex, baseName, true, locale);
        // Each name becomes an info with no group, layer or modular name, so none of them can be
        // opened through a group source.
        return Arrays.stream(i18nNames).map(i18nName -> new DWSimplifiedResourceInfo(i18nName)).collect(Collectors.toList());
    }

    public static List<DWSimplifiedResourceInfo> createGroupI18nMappingInfo(String groupName, int layerIndex, String baseName, Locale locale) {

        Set<String> localeStringSet = DWSimplifiedI18nPropertiesUtils.getCandidateLocaleStringList(baseName, locale);

        // Pairing by index below assumes getGroupI18nFileNames returns names in the same order as
        // this set iterates and no more names than the set holds.
        String[] localeStringArray = new String[localeStringSet.size()];
        localeStringSet.toArray(localeStringArray);

        String[] groupI18nFileNames = DWSimplifiedI18nPropertiesUtils.getGroupI18nFileNames(groupName, baseName, layerIndex, true, locale);

        List<DWSimplifiedResourceInfo> result = new ArrayList<>();

        for (int i = 0; i < groupI18nFileNames.length; i++) {
            DWSimplifiedResourceInfo mappingInfo = new DWSimplifiedResourceInfo(groupName, layerIndex);
            // An empty locale string adds no suffix; any other adds '_' plus the locale string,
            // e.g. "zh_TW" becomes the suffix "_zh_TW".
            String modularI18nFileName = DWSimplifiedResourceUtils.getFileName(null, baseName, localeStringArray[i].isEmpty() ? "" : "_" + localeStringArray[i], "properties");
            mappingInfo.setMapping(groupI18nFileNames[i], "lang" + File.separator + modularI18nFileName);

            result.add(mappingInfo);
        }

        return result;
    }

    public static List<DWSimplifiedResourceInfo> createPlatformI18nMappingInfo(String baseName, Locale locale) {

        String[] i18nNames = DWSimplifiedI18nPropertiesUtils.getPlatformI18nFileNames(baseName, true, locale);
        return Arrays.stream(i18nNames).map(i18nName -> new DWSimplifiedResourceInfo(i18nName)).collect(Collectors.toList());
    }


    public static List<DWSimplifiedResourceInfo> createApplicationI18nMappingInfo(int layerIndex, String baseName, Locale locale) {

        String[] i18nNames = DWSimplifiedI18nPropertiesUtils.getApplicationI18nFileNames(layerIndex, baseName, true, locale);
        return Arrays.stream(i18nNames).map(i18nName -> new DWSimplifiedResourceInfo(i18nName)).collect(Collectors.toList());
    }

    public static List<DWSimplifiedResourceInfo> createDefaultSpringXMLMappingInfoOverrideList(String groupName, String springXmlFileName) {
        String simplifiedGroupDefaultXMLFileName = springXmlFileName;
        // The modular default "spring-module" is looked up under the simplified name "spring",
        // while the modular side keeps the name as given.
        if (RESOURCE_NAME_MODULAR_MODULE_DEFAULT_SPRING_XML_NAME.equals(springXmlFileName)) {
            simplifiedGroupDefaultXMLFileName = RESOURCE_NAME_SIMPLIFIED_GROUP_DEFAULT_SPRING_XML_NAME;
        }

        List<String> resourceNameOverrideList = DWSimplifiedResourceUtils.getGroupFileNameOverrideList(groupName, simplifiedGroupDefaultXMLFileName, null, "xml");

        List<DWSimplifiedResourceInfo> result = new ArrayList<>();

        for (int i = 0; i < resourceNameOverrideList.size(); i++) {

            // Assigns layers counting down to -1; e.g. four override names for i = 0..3 get layers
            // 2, 1, 0 and -1.
            int layerIndex = resourceNameOverrideList.size() - i - 2;

            DWSimplifiedResourceInfo mappingInfo = new DWSimplifiedResourceInfo(groupName, layerIndex);
            String fileExtension = FilenameUtils.getExtension(springXmlFileName);

            // The extension is added only on the first pass, e.g. "spring-module" becomes
            // "spring-module.xml"; after that the name has the "xml" extension, and a name like
            // "a.xml" is never changed.
            if (fileExtension.length() == 0) {
                springXmlFileName = springXmlFileName + ".xml";
            }

            mappingInfo.setMapping(resourceNameOverrideList.get(i), "conf" + File.separator + springXmlFileName);

            result.add(mappingInfo);
        }

        return result;
    }
}
