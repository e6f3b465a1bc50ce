package com.drarenor.resource.simplified;

import com.drarenor.app.common.DWSimplifiedGroupInfo;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File-name rules for layered resources; layer indices run from -1 (standard) to size-1, and
 * initBusinessExtensionLayers must run before any layer lookup.
 */
public class DWSimplifiedResourceUtils {

    private static Log log = LogFactory.getLog(DWSimplifiedResourceUtils.class);

    public static final String CATEGORY_PLATFORM = "platform";

    public static final String CATEGORY_APPLICATION = "application";

    public static final String RESOURCE_LOCATION_DAP_INFO = "META-INF/dap.info";

    /**
     * a flag that indicates the spring xml is compatible with DAP modular group
     */
    public static final String RESOURCE_LOCATION_MODULAR_COMPATIBLE_GROUP_SPRING_XML = "spring-module.xml";

    public static final String DAP_INFO_KEY_GROUP_NAME = "group.name";

    public static final String DAP_INFO_KEY_BUSINESS_EXTENSION_LAYER = "business.extension.layer";

    /** G_{group name}*/
    private static final String CATEGORY_GROUP_FORMAT = "G_%s";

    /**
     * Captures everything after "-G_" up to ".jar", greedily, so "x-G_abc-1.0.jar" yields
     * "abc-1.0".
     */
    public static String REGEX_IDENTIFIER_GROUP = "-G_(.{1,})\\.jar";
    private static Pattern PATTERN_IDENTIFIER_GROUP = Pattern.compile(REGEX_IDENTIFIER_GROUP);

    /**
     * Index of the standard layer; any index at or below it counts as standard.
     */
    public static int BUSINESS_LAYER_STANDARD = -1;

    private static ResourceInfo resourceInfo = new ResourceInfo();
    private static class ResourceInfo {

        private List<String> dapInfoList = new ArrayList<>();

        private List<String> modularCompatibleGroupSpringXmlList = new ArrayList<>();

        /**
         * Triggers the one-time classpath scan and always returns null.
         */
        private String getGroupName(String fileName) {
            if(!init) {
                synchronized (this) {
                    // Double-checked lazy scan; init is not volatile, so visibility across threads
                    // rests on the synchronized block only for the writer.
                    if(!init) {
                        initialize();
                    }
                }
            }
            return null;
        }

        private boolean init = false;
        private void initialize() {
            Log log = LogFactory.getLog(DWSimplifiedResourceUtils.class);
            try {
                Enumeration<URL> urls = DWSimplifiedResourceUtils.class.getClassLoader().getResources(RESOURCE_LOCATION_DAP_INFO);
                while(urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    String location = url.toString();
                    //cut the resource location and its leading slash
                    location = location.substring(0, location.length()-(RESOURCE_LOCATION_DAP_INFO.length()+1));
                    if(location.toLowerCase().endsWith(".jar!")) {
                        location = location.substring(0, location.length()-1);
                    }
                    dapInfoList.add(location);
                }
                log.info(String.format("DWSimplifiedResourceUtils static initializer: %s %s found!", dapInfoList.size(), RESOURCE_LOCATION_DAP_INFO));
                log.info(">>> list: "+dapInfoList);

                urls = DWSimplifiedResourceUtils.class.getClassLoader().getResources(RESOURCE_LOCATION_MODULAR_COMPATIBLE_GROUP_SPRING_XML);
                while(urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    modularCompatibleGroupSpringXmlList.add(url.toString());
                }
                log.info(String.format("DWSimplifiedResourceUtils static initializer: %s %s found!", modularCompatibleGroupSpringXmlList.size(), RESOURCE_LOCATION_MODULAR_COMPATIBLE_GROUP_SPRING_XML));
                log.info(">>> list: "+modularCompatibleGroupSpringXmlList);

            } catch (IOException e) {
                log.warn( "DWSimplifiedResourceUtils lookup dap info failed!", e);

            }
            // Set even when the scan failed, so a failed lookup is never retried.
            init = true;
        }



    }

    /**
     * Separate from ResourceInfo.init; guards the layer lists built by
     * initBusinessExtensionLayers.
     */
    private static boolean init = false;

    private static List<String> businessExtLayers;

    /**
     * Identifier value of business extension layers.
     * It is used to generate application / group resource file, which do not use the layer name directly.
     * e.g.
     * business extension layer=[aaa,mmm,xxx,yyy,zzz]
     * the attached list is stored as below,
     * [ "_aaa", "_aaa_mmm", "_aaa_mmm_xxx", "_aaa_mmm_xxx_yyy", "_aaa_mmm_xxx_yyy_zzz"]
     */
    private static List<String> businessExtLayersIdList;

    /**
     * Same ids as businessExtLayersIdList in reverse order, top layer first; a view, not a copy.
     */
    private static List<String> businessExtLayersOverrideIdList;

    /**
     * Comma-separated names; null or blank input means no extension layers.
     */
    public static void initBusinessExtensionLayers(String layersString) {

        List<String> layers = null;
        if(layersString!=null) {
            layersString = layersString.trim();
            if(layersString.length()>0) {
                layers = Arrays.asList(layersString.split(","));
            }
        }
        initBusinessExtensionLayers(layers);

    }

    /**
     * Any blank entry throws IllegalArgumentException with its index, and a null entry throws
     * NullPointerException; entries are checked and stored trimmed.
     */
    public static void initBusinessExtensionLayers(List<String> layers) {
        if(layers==null) {
            businessExtLayers = Collections.emptyList();
        } else {
            String currentLayer;
            List<String> trimmedLayers = new ArrayList<>();
            for (int i = 0; i < layers.size(); i++) {
                currentLayer = layers.get(i);
                currentLayer = currentLayer.trim();
                if(currentLayer.length()==0) {
                    throw new IllegalArgumentException(String.format("layer index=%s value can not be empty!", i));
                }
                trimmedLayers.add(currentLayer);
            }
            businessExtLayers = Collections.unmodifiableList(trimmedLayers);
        }
        //initialize id list
        ArrayList<String> idList = new ArrayList<>();
        for (int i = 0; i < businessExtLayers.size(); i++) {
            // Layer i gets the first i+1 names joined; e.g. [a,b] gives "_a", "_a_b".
            idList.add("_"+ String.join("_", businessExtLayers.subList(0, i+1)));
        }
        businessExtLayersIdList = Collections.unmodifiableList(idList);
        businessExtLayersOverrideIdList = Lists.reverse(businessExtLayersIdList);

        // May be called again; every call replaces all three lists.
        init = true;
    }

    public static boolean hasBusinessExtensionLayers() {
        return getBusinessExtensionLayerNameList().size()>0;
    }

    /**
     * Throws DWRuntimeException if called before initialization.
     */
    public static List<String> getBusinessExtensionLayerNameList() {
        if(!init) {
            throw new DWRuntimeException("DWSimplifiedResourceUtils is not initialized, please contact DAP for this issue.");
        }
        return businessExtLayers;
    }

    public static boolean isBusinessStandardLayer(int layerIndex) {
        return layerIndex<=BUSINESS_LAYER_STANDARD;
    }

    /**
     * Only the upper bound is checked; negative indices pass as valid.
     */
    public static boolean isBusinessLayerValid(int layerIndex) {
        return layerIndex<getBusinessExtensionLayerNameList().size();
    }

    public static void validateBusinessLayer(int layerIndex) throws IllegalArgumentException {
        if(!isBusinessLayerValid(layerIndex)) {
            throw new IllegalArgumentException(String.format("validation layer=%s is larger than max layer=%s!",
                    layerIndex, getBusinessExtensionLayerNameList().size()));
        }
    }

    public static String getBusinessLayerName(int layerIndex) {
        if(layerIndex<=BUSINESS_LAYER_STANDARD) {
            return "";
        }
        if(layerIndex>=getBusinessExtensionLayerNameList().size()) {
            return null;
        }
        return getBusinessExtensionLayerNameList().get(layerIndex);
    }
    /**
     * Null or empty name maps to the standard layer -1; an unknown name returns null.
     */
    public static Integer getBusinessLayerIndex(String layerName) {
        if(layerName==null || layerName.length()==0) {
            return BUSINESS_LAYER_STANDARD;
        }
        int index = getBusinessExtensionLayerNameList().indexOf(layerName);
        return index==-1?null:index;
    }

    public static int getBusinessExtensionMaxLayerIndex() {
        return getBusinessExtensionLayerNameList().size()-1;
    }

    public static List<String> getBusinessExtensionLayersIdList() {
        // Called only for its initialization check.
        getBusinessExtensionLayerNameList();
        return businessExtLayersIdList;
    }

    public static List<String> getBusinessExtensionLayersIdOverrideList() {
        getBusinessExtensionLayerNameList();
        return businessExtLayersOverrideIdList;
    }

    /**
     * Standard layer gives ""; an index past the top layer throws IllegalArgumentException.
     */
    public static String getBusinessLayerIdentifier(int layerIndex) {
        if(isBusinessStandardLayer(layerIndex)) {
            return "";
        }
        validateBusinessLayer(layerIndex);
        return getBusinessExtensionLayersIdList().get(layerIndex);
    }

    /**
     * full layer file name of application
     * * standard layer, name=application.properties
     * * business layer=N, name=application_A_B_....._N.properties
     * @param businessLayer the index of business extension layers
     * @param extensionName true as dot with properties, false as null
     */
    public static String getApplicationPropertiesName(int businessLayer, boolean extensionName) {
        return getApplicationFileName(businessLayer, null, extensionName?"properties":null);
    }

    /**
     * full layer file name of application
     * @param layerIndex the index of business extension layers
     * @param prefix file name prefix, joined with '-'
     * @return Example of a return value: prefix-application_rdc_ltc_pso
     */
    public static String getApplicationFileName(int layerIndex, String prefix) {
        return getApplicationFileName(layerIndex, prefix, (String) null);
    }

    /**
     * full layer file name of application
     * @param layerIndex the index of business extension layers
     * @param prefix file name prefix, joined with '-'
     * @param extensionName extension name without dot '.'
     * @return Example of a return value: prefix-application_rdc_ltc_pso.properties
     */
    public static String getApplicationFileName(int layerIndex, String prefix, String extensionName) {
        return getApplicationFileName(layerIndex, prefix, null, extensionName);
    }

    /**
     * full layer file name of application
     * @param layerIndex the index of business extension layers
     * @param prefix file name prefix, joined with '-'
     * @param baseNameSuffix appended to the base name
     * @param extensionName extension name without dot '.'
     * @return Example of a return value: prefix-application_rdc_ltc_pso.properties
     */
    public static String getApplicationFileName(int layerIndex, String prefix, String baseNameSuffix, String extensionName) {
        // E.g. layers [rdc,ltc], index 1 gives "application_rdc_ltc".
        String fileNameBase = CATEGORY_APPLICATION + getBusinessLayerIdentifier(layerIndex);
        return getFileName(prefix, fileNameBase, baseNameSuffix, extensionName);
    }

    /**
     * application file names of all layers, from the top layer down to the standard one
     * e.g.
     * [ application_rdc_ltc_pso.properties, application_rdc_ltc.properties, application_rdc.properties, application.properties]
     * for file name's override properties loading
     */
    public static List<String> getApplicationFileNameOverrideList(String prefix, String baseNameSuffix, String extensionName) {
        return getFileNameOverrideList(prefix, CATEGORY_APPLICATION, baseNameSuffix, extensionName);
    }

    /**
     * Returns top layer first, the bare name last; e.g. "app" with [a,b] gives [app_a_b, app_a,
     * app]. The list is mutable and new on each call.
     */
    public static List<String> getFileBaseNameOverrideList(String fileBaseName) {
        List<String> extensionLayerIdList = getBusinessExtensionLayersIdOverrideList();
        List<String> allLayerBaseNameList = extensionLayerIdList.stream().map(  n ->
             fileBaseName+ n
        ).collect(Collectors.toList());
        allLayerBaseNameList.add(fileBaseName);
        return allLayerBaseNameList;
    }

    /**
     * file name of platform
     * @param prefix file name prefix, joined with '-'
     * @return Example of a return value: prefix-platform
     */
    public static String getPlatformFileName(String prefix) {
        return getPlatformFileName(prefix, (String) null);
    }

    /**
     * file name of platform
     * @param prefix file name prefix, joined with '-'
     * @return Example of a return value: prefix-platform.properties
     */
    public static String getPlatformFileName(String prefix, String extensionName) {
        return getPlatformFileName(prefix, null, extensionName);
    }

    public static String getPlatformFileName(String prefix, String baseNameSuffix, String extensionName) {
        String fileNameBase = CATEGORY_PLATFORM;
        return getFileName(prefix, fileNameBase, baseNameSuffix, extensionName);
    }

    public static String getGroupFileName(String groupName, int layerIndex, String prefix) {
        return getGroupFileName(groupName, layerIndex, prefix, (String)null);
    }

    public static String getGroupFileName(String groupName, int layerIndex, String prefix, String extensionName) {
        return getGroupFileName(groupName, layerIndex, prefix, null, extensionName);
    }

    public static String getGroupFileName(String groupName, int layerIndex, String prefix, String baseNameSuffix, String extensionName) {
        if(groupName==null || groupName.length()==0) {
            throw new IllegalArgumentException("groupName is null or empty!");
        }
        // E.g. group "abc", layers [a], index 0 gives "G_abc_a"; null or empty groupName throws
        // first.
        String fileNameBase = String.format(CATEGORY_GROUP_FORMAT, groupName) + getBusinessLayerIdentifier(layerIndex);
        return getFileName(prefix, fileNameBase, baseNameSuffix, extensionName);
    }

    public static List<String> getGroupFileNameOverrideList(String groupName, String prefix, String baseNameSuffix, String extensionName) {
        if(groupName==null || groupName.length()==0) {
            throw new IllegalArgumentException("groupName is null or empty!");
        }
        String fileNameBase = String.format(CATEGORY_GROUP_FORMAT, groupName);
        return getFileNameOverrideList(prefix, fileNameBase, baseNameSuffix, extensionName);
    }

    /**
     *
     * @param uri file path
     * @param dataClazz type of the group data
     * @return group info, or null if none is found
     */
    public static <T> DWSimplifiedGroupInfo<T> getGroupName(URI uri, Class<T> dataClazz) throws IOException {
        return getGroupName(Paths.get(uri).toFile(), dataClazz);
    }

    /**
     * get group info from META-INF/dap.info of a directory,
     * or from the file name and the dap.info inside a jar
     * @param file directory or file
     * @return file name group info, falling back to jar inner group info; both must agree when present
     */
    public static <T> DWSimplifiedGroupInfo<T> getGroupName(File file, Class<T> dataClazz) throws IOException {
        // A missing file gives null rather than an exception.
        if(!file.exists()) {
            return null;
        }
        DWSimplifiedGroupInfo<T> groupInfo = null;

        if(file.isDirectory()) {

            Path dapInfoPath;
            if (Files.exists(dapInfoPath = Paths.get(file.getPath(),RESOURCE_LOCATION_DAP_INFO))) {

                Properties dapInfo = new Properties();
                // Unreadable dap.info is ignored, leaving groupInfo null.
                try (FileInputStream s = new FileInputStream(dapInfoPath.toString())) {
                    dapInfo.load(s);
                    groupInfo = createGroupInfo(dapInfo, dataClazz);
                }catch (Exception e) {

                }
            }

        } else {
            DWSimplifiedGroupInfo<T> groupInfoInJar  = null;
            // The file-name match is used first; the jar's own dap.info fills in only when the
            // name carries no group.
            groupInfo = getGroupNameFromFileName(file.getName(), dataClazz);
            if(file.getName().toLowerCase().endsWith("jar")) {
                groupInfoInJar = getGroupNameInJar(file, dataClazz);
                if(groupInfo==null) {
                    groupInfo = groupInfoInJar;
                }
            }
            if(groupInfoInJar==null) {
                //see nothing, say nothing.
            } else if(groupInfo.getName().equals(groupInfoInJar.getName()) && groupInfo.getBusinessLayer()==groupInfoInJar.getBusinessLayer()) {
                //see good things, say good things.
            } else {
                //see bad things, say bad things.
                throw new DWRuntimeException(String.format("dap info is different between jar file name(%s) and inside jar dap.info is different!", file.getAbsolutePath()));
            }
        }

        return groupInfo;
    }

    /**
     * create the group resource prop, return null if no group name configured or group name is empty
     */
    private static <T> DWSimplifiedGroupInfo<T> createGroupInfo(Properties dapInfoProperties, Class<T> dataClazz) throws IOException {
        DWSimplifiedGroupInfo<T> groupInfo = null;

        String groupName = dapInfoProperties.getProperty(DAP_INFO_KEY_GROUP_NAME);
        if(groupName!=null) {
            groupName = groupName.trim();
        }
        // Blank or missing group.name gives null; surrounding whitespace is trimmed.
        if(groupName!=null && groupName.length()>0) {
            groupInfo = new DWSimplifiedGroupInfo<T>(groupName);
            String extensionLayerName = dapInfoProperties.getProperty(DAP_INFO_KEY_BUSINESS_EXTENSION_LAYER);
            // Unboxing throws NullPointerException when the layer name in dap.info is not a
            // configured layer.
            int layerIndex = getBusinessLayerIndex(extensionLayerName);
            groupInfo.setBusinessLayer(layerIndex);
        }
        return groupInfo;
    }

    private static <T> DWSimplifiedGroupInfo<T> getGroupNameInJar(File file, Class<T> dataClazz) throws IOException {
        DWSimplifiedGroupInfo<T> groupInfo = null;
        try (JarFile jarFile = new JarFile(file)) {
            ZipEntry dapInfoZip = jarFile.getEntry(RESOURCE_LOCATION_DAP_INFO);
            if(dapInfoZip !=null) {
                Properties dapInfoProperties = new Properties();
                try (InputStream jarInputStream = jarFile.getInputStream(dapInfoZip)) {
                    dapInfoProperties.load(jarInputStream);
                    groupInfo = createGroupInfo(dapInfoProperties, dataClazz);
                }
            }
        }

        return groupInfo;
    }

    /**
     * Parses a "-G_{group}{layer id}.jar" name; without a match returns null, and a null dataClazz
     * throws.
     */
    public static <T> DWSimplifiedGroupInfo<T> getGroupNameFromFileName(String fileName, Class<T> dataClazz) throws IOException {
        if(fileName==null) {
            return null;
        }
        if(dataClazz==null) {
            throw new IllegalArgumentException("dataClazz is null!");
        }

        String nameWithoutPath = FilenameUtils.getName(fileName);
        String groupName = null;
        DWSimplifiedGroupInfo<T> groupInfo = null;
        int businessLayer = BUSINESS_LAYER_STANDARD;
        Matcher matcher = PATTERN_IDENTIFIER_GROUP.matcher(nameWithoutPath);
        if(matcher.find()) {
            String roughResult = matcher.group(1);
            groupName = roughResult;
            if(roughResult.contains("-")) {
                //E.g. "-G_unidentified-5.6.0.jar"
                groupName = roughResult.split("-")[0];
            }

            // Longest ids are tried first so "_a_b" wins over "_a" when both are suffixes.
            List<String> extLayerIdList = getBusinessExtensionLayersIdOverrideList();
            for (int i = 0; i < extLayerIdList.size(); i++) {
                String layerId = extLayerIdList.get(i);
                if(groupName.endsWith(layerId)) {
                    //found layer, cut the layer id from the group name
                    groupName = groupName.substring(0, groupName.length() - layerId.length());
                    // Converts the reversed position back to a layer index; e.g. with 2 layers,
                    // i=0 is layer 1.
                    businessLayer = extLayerIdList.size()-i-1;
                    break;
                }
            }

            groupInfo = new DWSimplifiedGroupInfo<T>(groupName);
            groupInfo.setBusinessLayer(businessLayer);

        }
        //if you can find multiple group name in a file name
        //which letter would you like to choose?
        if (matcher.find()) {
            log.warn(String.format("DWSimplifiedResourceUtils getGroupName(%s) contains more than one group info", fileName));
        }

        return groupInfo;
    }


    /**
     *
     * @param prefix prepended to the name, joined with '-'
     * @param baseNameBase name without extension
     * @param baseNameSuffix appended to the base name
     * @param extensionName without a dot, the dot is added
     * @return without a slash as file path root
     */
    public static String getFileName(String prefix, String baseNameBase, String baseNameSuffix, String extensionName) {
        // E.g. prefix "p", base "application", suffix "_x", extension "properties" gives
        // "p-application_x.properties"; blank parts are skipped.
        String fileName = baseNameBase;
        if(prefix!=null && prefix.trim().length()>0) {
            fileName = prefix.trim() + "-" + fileName;
        }
        if(baseNameSuffix!=null && baseNameSuffix.trim().length()>0) {
            // The suffix is appended untrimmed, unlike prefix and extension.
            fileName += baseNameSuffix;
        }
        if(extensionName!=null && extensionName.trim().length()>0) {
            fileName = fileName + "." + extensionName.trim();
        }
        return fileName;
    }

    /**
     * Builds one full file name per layer, top layer first and the standard name last.
     */
    public static List<String> getFileNameOverrideList(String prefix, String fileBaseName, String baseNameSuffix, String extensionName) {
        List<String> baseNameList = getFileBaseNameOverrideList(fileBaseName);
        return baseNameList.stream().map(layerName->{
            return DWSimplifiedResourceUtils.getFileName(prefix, layerName, baseNameSuffix, extensionName);
        }).collect(Collectors.toList());
    }

}
