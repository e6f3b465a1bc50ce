package com.drarenor.resource.simplified.utils;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * <pre>
 * Util for business extension resource loading in application environment
 * 
 * Layer index start from 0, the real configuration value don't contain index
 * </pre>
 *
 */
public class DWSimplifiedResourceUtils {
	private static Log log = LogFactory.getLog(DWSimplifiedResourceUtils.class);

	/**
	 * <pre>
	 * DAP Platform resource category
	 * </pre>
	 */
	public static final String CATEGORY_PLATFORM = "platform";

	/**
	 * <pre>
	 * DAP Application resource category
	 * </pre>
	 */
	public static final String CATEGORY_APPLICATION = "application";

	/**
	 * <pre>
	 * The location of of resource that contains group name and business layer info
	 * </pre>
	 */
	public static final String RESOURCE_LOCATION_DAP_INFO = "META-INF/dap.info";

	/**
	 * <pre>
	 * Id of group spring xml resource file in classpath modular (compatible with old spring XML structure)
	 * </pre>
	 */
	public static final String RESOURCE_LOCATION_MODULAR_COMPATIBLE_GROUP_SPRING_XML = "spring-module.xml";

	/**
	 * <pre>
	 * A property key name for group name
	 * </pre>
	 */
	public static final String DAP_INFO_KEY_GROUP_NAME = "group.name";
	
	/**
	 * <pre>
	 * A property key name for business extension layer
	 * </pre>
	 */
	public static final String DAP_INFO_KEY_BUSINESS_EXTENSION_LAYER = "business.extension.layer";

	/**
	 * <pre>
	 * Filename layer group format, select group by combine group name
	 * </pre>
	 */
	private static final String CATEGORY_GROUP_FORMAT = "G_%s";

	/**
	 * <pre>
	 * Regex for getting group name and business layer configured in the file 
	 * such as jar name, config file name, ...etc
	 * </pre>
	 */
	public static String REGEX_IDENTIFIER_GROUP = "-G_(.{1,})\\.jar";

	/**
	 * <pre>
	 * RE for getting group name and business layer configured in the file 
	 * such as jar name, config file name, ...etc
	 * </pre>
	 */
	private static Pattern PATTERN_IDENTIFIER_GROUP = Pattern
			.compile(DWSimplifiedResourceUtils.REGEX_IDENTIFIER_GROUP);

	/**
	 * <pre>
	 * Business standard layer index, extension layers start from 0
	 * </pre>
	 * --> group name don't contains business extension layer
	 */
	public static int BUSINESS_LAYER_STANDARD = -1;

	/**
	 * This flag is set only by initBusinessExtensionLayers. The layer getters throw
	 * DWRuntimeException until it is true.
	 */
	private static boolean init = false;

	/**
	 * Business extension layer name list
	 */
	private static List<String> businessExtLayers;

	/**
	 * Business extension layer identifier name list
	 */
	private static List<String> businessExtLayersIdList;

	/**
	 * Business extension layer identifier name list sort by loading override order (high layer first)
	 */
	private static List<String> businessExtLayersOverrideIdList;

	/**
	 * <pre>
	 * Start initialize business extensions layers by string format
	 * 
	 * ⚠️⚠️⚠️ Attention:
	 * This method is for internal container use only,
	 * don't use this method out of box from DAP
	 * </pre>
	 * 
	 * @param layersString separate layers by ",", i.e. "layer1,layer2"
	 */
	public static void initBusinessExtensionLayers(String layersString) {
		List<String> layers = null;
		if (layersString != null) {
			layersString = layersString.trim();

			if (layersString.length() > 0) {
				// split drops trailing empty parts, so "a,b," gives [a,b]. An empty middle entry
				// such as "a,,b" still reaches the empty-layer check and throws.
				layers = Arrays.asList(layersString.split(","));
			}
		}

		initBusinessExtensionLayers(layers);
	}

	/**
	 * <pre>
	 * Start initialize business extensions by list
	 * 
	 * ⚠️⚠️⚠️ Attention:
	 * This method is for internal container use only,
	 * don't use this method out of box from DAP
	 * </pre>
	 * 
	 * @param layers
	 */
	public static void initBusinessExtensionLayers(List<String> layers) {
		// Null means no extension layers. The layer lists become empty, and every index below 0
		// resolves to the standard layer.
		if (layers == null) {
			businessExtLayers = Collections.emptyList();
		} else {
			List<String> trimmedLayers = new ArrayList<String>();
			for (int i = 0; i < layers.size(); i++) {
				String currentLayer = layers.get(i);
				// Surrounding spaces are trimmed for the emptiness check and for the stored names,
				// so " L2" is stored as "L2" in the identifiers.
				currentLayer = currentLayer.trim();

				if (currentLayer.length() == 0) {
					throw new IllegalArgumentException(String.format("layer index=%s value can not be empty!", i));
				}
				trimmedLayers.add(currentLayer);
			}

			// The stored list is a trimmed copy, so later changes to the given list do not
			// change the layer names.
			businessExtLayers = Collections.unmodifiableList(trimmedLayers);
		}

		// generate layer identifier (chain key)
		ArrayList<String> idList = new ArrayList<String>();
		// Each id chains all the layers up to and including its own. For "L1,L2" the ids are [_L1,
		// _L1_L2], so index i maps to an id covering layers 0..i.
		for (int i = 0; i < businessExtLayers.size(); i++) {
			idList.add("_" + String.join("_", businessExtLayers.subList(0, i + 1)));
		}
		businessExtLayersIdList = Collections.unmodifiableList(idList);
		// This is a reversed view of the id list, so that the highest layer is matched first.
		// getGroupNameFromFileName depends on that order when it strips the longest id.
		businessExtLayersOverrideIdList = Lists.reverse(businessExtLayersIdList);

		// The flag is set last, so a failed validation above leaves the class uninitialized, or
		// keeps the previous layer lists.
		init = true;
	}

	/**
	 * <pre>
	 * Return whether business extension layers exist
	 * throw exception when initBusinessExtensionLayers is not called yet
	 * </pre>
	 * 
	 * @return boolean
	 */
	public static boolean hasBusinessExtensionLayers() {
		return getBusinessExtensionLayerNameList().size() > 0;
	}

	/**
	 * <pre>
	 * Return business extension layers
	 * return empty list when no extension layer
	 * </pre>
	 * 
	 * @return List string, return empty list if no layer setting
	 */
	public static List<String> getBusinessExtensionLayerNameList() {
		if (!init) {
			throw new DWRuntimeException("DWSimplifiedResourceUtils is not initialized, please contact DAP for this issue.");
		}

		return businessExtLayers;
	}

	/**
	 * Is business standard layer that no need to query business extension
	 * 
	 * @param layerIndex
	 * @return boolean
	 */
	public static boolean isBusinessStandardLayer(int layerIndex) {
		// standard layer index = -1, lower is also standard
		return layerIndex <= BUSINESS_LAYER_STANDARD;
	}

	/**
	 * Is business layer valid (layer value is less than layers size)
	 * 
	 * @param layerIndex
	 * @return boolean
	 */
	public static boolean isBusinessLayerValid(int layerIndex) {
		// There is no lower bound here, so any negative index counts as valid. Callers screen out
		// standard indices first.
		return layerIndex < getBusinessExtensionLayerNameList().size();
	}

	/**
	 * Validate business layer, throw illegal argument exception if layer is invalid
	 * 
	 * @param layerIndex
	 * @throws IllegalArgumentException
	 */
	public static void validateBusinessLayer(int layerIndex) throws IllegalArgumentException {
		if (!isBusinessLayerValid(layerIndex)) {
			throw new IllegalArgumentException(
					String.format("validation layer=%s is larger than max layer=%s!",
							layerIndex,
							getBusinessExtensionLayerNameList().size()));
		}
	}

	/**
	 * <pre>
	 * Get business layer (extension name) by layer index 
	 * The default business layer index = -1
	 * </pre>
	 * 
	 * @param layerIndex
	 * @return name of layer, null if layer is invalid
	 * <pre>
	 * then business.extension.layer = "" if the layer goes standard layer
	 * then business.extension.layer = null if layer is invalid
	 * </pre>
	 */
	public static String getBusinessLayerName(int layerIndex) {
		// Every index at or below -1 maps to the standard layer, which is an empty name, never
		// null.
		if (layerIndex <= BUSINESS_LAYER_STANDARD) {
			return "";
		}

		if (layerIndex >= getBusinessExtensionLayerNameList().size()) {
			return null;
		}

		return getBusinessExtensionLayerNameList().get(layerIndex);
	}

	/**
	 * <pre>
	 * Get business layer index by layer name
	 * The default business layer index = -1
	 * </pre>
	 * 
	 * @param layerName set null or empty for default business layer
	 * <pre>
	 * then layer index = -1 if null or empty string
	 * then layer index = null if layer name is invalid
	 * </pre>
	 * @return layer index
	 */
	public static Integer getBusinessLayerIndex(String layerName) {
		// This is the inverse of getBusinessLayerName. Null or "" gives -1, an unknown name gives
		// null, and a known name gives its 0-based position.
		if (layerName == null || layerName.length() == 0) {
			return BUSINESS_LAYER_STANDARD;
		}

		int index = getBusinessExtensionLayerNameList().indexOf(layerName);

		// The Integer is boxed so that null can mark an unknown name. An unboxing caller gets a
		// NullPointerException on an unknown layer.
		return index == -1 ? null : index;
	}

	/**
	 * <pre>
	 * Return business extension max layer index
	 * </pre>
	 * 
	 * @return max layer index, -1 if no extension layer
	 */
	public static int getBusinessExtensionMaxLayerIndex() {
		// The value is -1 when no layers are configured, which equals BUSINESS_LAYER_STANDARD.
		return getBusinessExtensionLayerNameList().size() - 1;
	}

	/**
	 * <pre>
	 * Return business extension layers identifier list
	 * Return empty list if no business extension layer
	 * 
	 * i.e. return list content [_dwaplayer1, _dwaplayer1_dwaplayer2]
	 * </pre>
	 * 
	 * @return List string
	 */
	public static List<String> getBusinessExtensionLayersIdList() {
		// throw exception if business layer is not initialized
		getBusinessExtensionLayerNameList();

		return businessExtLayersIdList;
	}

	/**
	 * <pre>
	 * Return business extension layers identifier list sort by override loading order (high layer first)
	 * Return empty list if no business extension layer
	 * 
	 * i.e. return list content [_dwaplayer1_dwaplayer2, _dwaplayer1]
	 * </pre>
	 * 
	 * @return List string

	 */
	public static List<String> getBusinessExtensionLayersIdOverrideList() {
		// throw exception if business layer is not initialized
		getBusinessExtensionLayerNameList();

		return businessExtLayersOverrideIdList;
	}

	/**
	 * <pre>
	 * Get business layer identifier by layer index 
	 * The default business layer index = -1
	 * </pre>
	 * 
	 * @param layerIndex
	 * @return the business layer identifier, throws IllegalArgumentException if layer is invalid
	 */
	public static String getBusinessLayerIdentifier(int layerIndex) {
		// The standard layer has no identifier, so standard file names carry no layer part.
		if (isBusinessStandardLayer(layerIndex)) {
			return "";
		}
		
		// layer index within extension layers
		validateBusinessLayer(layerIndex);

		// The identifier is the chained id, e.g. index 1 with "L1,L2" gives "_L1_L2".
		return getBusinessExtensionLayersIdList().get(layerIndex);
	}

	/**
	 * get the application configuration file name by business extension layer name
	 *
	 * @param layerIndex            	layer index
	 * @param withExtensionName         true is with extenstion default, false is without extension name
	 * @return file name(file name with extension default), throws IllegalArgumentException when business layer is invalid
	 */
	public static String getApplicationPropertiesName(int layerIndex, boolean withExtensionName){
		return getApplicationFileName(layerIndex, null, (withExtensionName ? "properties" : null));
	}

	/**
	 * Get the application file name by business extension layer name
	 *
	 * @param layerIndex            layer index
	 * @param prefix                prefix name, null will ignore prefix for file name
	 * @return file name, throws IllegalArgumentException when business layer is invalid
	 */
	public static String getApplicationFileName(int layerIndex, String prefix) {
		return getApplicationFileName(layerIndex, prefix, null);
	}

	/**
	 * Get the file name by business extension setting
	 * 
	 * @param layerIndex 	layer index
	 * @param prefix    	prefix name, null will ignore prefix for file name
	 * @param extensionName extension name, null will ignore extension name for file name
	 * @return file name with prefix and layer, throws IllegalArgumentException when business layer is invalid
	 * 
	 * @see #getApplicationFileName(int, String, String, String)
	 */
	public static String getApplicationFileName(int layerIndex, String prefix, String extensionName) {
		return getApplicationFileName(layerIndex, prefix, null, extensionName);
	}

	/**
	 * Get application file name by business extension layer name
	 * 
	 * @param layerIndex layer index
	 * @param prefix     file name prefix, null will ignore prefix for file name
	 * @param suffix     suffix before file extension name, null will ignore suffix
	 *                       for file name
	 * @param extensionName extension name, null will ignore extension name for file
	 *                   name
	 * @return file name, throws IllegalArgumentException when business layer is invalid
	 */
	public static String getApplicationFileName(int layerIndex, String prefix, String suffix, String extensionName) {
		// For example, layer 0 with layers "L1" and prefix "message" gives
		// "message-application_L1".
		String fileNameBase = CATEGORY_APPLICATION + getBusinessLayerIdentifier(layerIndex);

		return getFileName(prefix, fileNameBase, suffix, extensionName);
	}

	/**
	 * Get the application file names that order by business extension layer sequencely (self layer, ..., general layer)
	 *
	 * @param prefix 				prefix name, null will ignore prefix for file name
	 * @param suffix 				suffix before file extension name, null will ignore suffix for file name
	 * @param extensionName 		extension name, null will ignore extension name for file name
	 * @return just file name that order by layer, no file path
	 * 			[application(layer3)[suffix].[extensionName], ..., application(layer1)[suffix].[extensionName]
	 * @see #getGroupFileNameOverrideList(String, String, String, String)
	 * @see #getFileNameOverrideList(String, String, String, String) 
	 */
	public static List<String> getApplicationFileNameOverrideList(String prefix, String suffix, String extensionName) {
		return getFileNameOverrideList(prefix, CATEGORY_APPLICATION, suffix, extensionName);
	}

	/**
	 * <pre>
	 * Get the specific application extension base name list
	 * This method will base on business extension setting to return override 
	 * base name list (self base name, self base name, ..., general base name)
	 * </pre>
	 * 
	 * @param fileBaseName
	 * @return List string, self base name is in the first and general is the latest
	 */
	public static List<String> getFileBaseNameOverrideList(String fileBaseName) {
		// The returned list has one more entry than the number of layers. With no layers it holds
		// only fileBaseName.
		List<String> extensionLayerIdList = getBusinessExtensionLayersIdOverrideList();

		List<String> allLayerBaseNameList = extensionLayerIdList.stream()
				.map(n -> fileBaseName + n)
				.collect(Collectors.toList());

		allLayerBaseNameList.add(fileBaseName);

		return allLayerBaseNameList;
	}

	/**
	 * Get platform configuration file name
	 * @param prefix file prefix name
	 * @return file name => ([prefix]-(CATEGORY_PLATFORM))
	 * @see #getPlatformFileName(String, String)
	 */
	public static String getPlatformFileName(String prefix) {
		return getPlatformFileName(prefix, null);
	}

	/**
	 * Get platform configuration file name
	 * @param prefix file prefix name, null will ignore prefix for file name
	 * @param extensionName extension name, null will ignore extension name for file name
	 * @return file name => ([prefix]-(CATEGORY_PLATFORM).[extensionName])
	 * @see #getPlatformFileName(String, String, String)
	 */
	public static String getPlatformFileName(String prefix, String extensionName) {
		return getPlatformFileName(prefix, null, extensionName);
	}

	/**
	 * Get platform configuration file name
	 * @param prefix file prefix name, null will ignore prefix for file name
	 * @param suffix suffix before file extension name, null will ignore suffix for file name
	 * @param extensionName extension name, null will ignore extension name for file name
	 * @return file name => ([prefix]-(CATEGORY_PLATFORM)[suffix].[extensionName])
	 * @see #getFileName(String, String, String, String)
	 */
	public static String getPlatformFileName(String prefix, String suffix, String extensionName) {
		String fileNameBase = CATEGORY_PLATFORM;

		return getFileName(prefix, fileNameBase, suffix,extensionName);
	}

	/**
	 * get group file name
	 * 
	 * @param groupName group name
	 * @param layerIndex layer index
	 * @param prefix prefix name
	 * @return file name => ([prefix]-[G_groupName([layerIdentifier])])
	 */
	public static String getGroupFileName(String groupName, int layerIndex, String prefix) {
		return getGroupFileName(groupName, layerIndex, prefix, null);
	}

	/**
	 * get group file name
	 * 
	 * @param groupName group name
	 * @param layerIndex layer index
	 * @param prefix prefix name, null will ignore prefix for file name
	 * @param extensionName extension name, null will ignore extension name for file name
	 * @return file name => ([prefix]-[G_groupName([layerIdentifier])].[extensionName])
	 */
	public static String getGroupFileName(String groupName, int layerIndex, String prefix, String extensionName) {
		return getGroupFileName(groupName, layerIndex, prefix, null, extensionName);
	}

	/**
	 * get group file name
	 * 
	 * @param groupName group name
	 * @param layerIndex layer index
	 * @param prefix prefix name, null will ignore prefix for file name
	 * @param suffix suffix before file extension name, null will ignore suffix for file name
	 * @param extensionName extension name, null will ignore extension name for file name
	 * @return file name => ([prefix]-[G_groupName([layerIdentifier])][suffix].[extensionName])
	 */
	public static String getGroupFileName(String groupName, int layerIndex, String prefix, String suffix, String extensionName) {
		if (groupName == null || groupName.length() == 0) {
			throw new IllegalArgumentException("groupName is null or empty!");
		}

		// The layer identifier follows the group name directly, e.g. "G_sales_L1".
		// getGroupNameFromFileName relies on this to strip the id back off the end.
		String fileNameBase = String.format(CATEGORY_GROUP_FORMAT, groupName)
				+ getBusinessLayerIdentifier(layerIndex);
		return getFileName(prefix, fileNameBase, suffix, extensionName);
	}

	/**
	 * Get the group file names that order by business extension layer sequencely (self layer, ..., general layer)
	 *
	 * @param groupName 			group name
	 * @param prefix 				prefix name, null will ignore prefix for file name
	 * @param suffix 				suffix before file extension name, null will ignore suffix for file name
	 * @param extensionName 		extension name, null will ignore extension name for file name
	 * @return just file name that order by layer, no file path
	 * 			[prefix]-[G_groupName(layer3)[suffix].[extensionName], ..., [prefix]-[G_groupName(layer1)[suffix].[extensionName]
	 * @see #getApplicationFileNameOverrideList(String, String, String)
	 * @see #getFileNameOverrideList(String, String, String, String)
	 */
	public static List<String> getGroupFileNameOverrideList(String groupName, String prefix, String suffix, String extensionName) {
		if (groupName == null || groupName.length() == 0) {
			throw new IllegalArgumentException("groupName is null or empty!");
		}

		String fileNameBase = String.format(CATEGORY_GROUP_FORMAT, groupName);
		return getFileNameOverrideList(prefix, fileNameBase, suffix, extensionName);
	}

	/**
	 * Get group information in URI file location, the method will also detect business extension layer name if exists
	 *     
	 * @param uri URI location
	 * @return object with group name and business layer
	 * <pre>
	 *     get jar/zip group info by check the following conditions:
	 *         1. check the file location that is match file format rule
	 *         2. sample file name => servicename-G_pubservice-1.0-SNAPSHOT.jar
	 *         3. check META-INF/dap.info in jar or directory
	 *         4. parse group name from dap.info
	 * </pre>
	 */
	public static DWSimplifiedGroupLocationInfo getGroupName(URI uri) throws IOException {
		// Paths.get(URI) accepts only URIs for an installed filesystem provider. A file: URI is
		// the usual case.
		return getGroupName(Paths.get(uri).toFile());
	}

	/**
	 * Get group information in local file location, the method will also detect business extension layer name if exists
	 * 
	 * @param file local file location
	 * @return object with group name and business layer
	 * <pre>
	 *     get jar/zip group name by check the following conditions:
	 *         1. check the file location that is match file format rule
	 *         2. sample file name => servicename-G_pubservice-1.0-SNAPSHOT.jar
	 *         3. check META-INF/dap.info in jar or directory
	 *         4. parse group name from dap.info
	 * </pre>
	 */
	public static DWSimplifiedGroupLocationInfo getGroupName(File file) throws IOException {

		// A missing path gives null, not an exception, and so does a directory without
		// META-INF/dap.info.
		if (!file.exists()) return null;

		DWSimplifiedGroupLocationInfo groupInfo = null;
		if (file.isDirectory()) { // for trans-in directory

			Path dapInfoPath = Paths.get(file.getPath(), RESOURCE_LOCATION_DAP_INFO);

			if (Files.exists(dapInfoPath)) {

				Properties dapInfo = new Properties();
				// Any read or parse failure, including an unknown layer name, leaves groupInfo
				// null.
				try (FileInputStream s = new FileInputStream(dapInfoPath.toString())) {
					dapInfo.load(s);
					groupInfo = createGroupInfo(dapInfo);
				} catch (Exception e) { // errors while reading dap.info are ignored
				}
			}
		} else { // for jar file (artifact)

			DWSimplifiedGroupLocationInfo groupInfoInJar = null;
			// get group name information from file name firstly
			groupInfo = getGroupNameFromFileName(file.getName());

			// The check is case-insensitive and does not look for a dot, so any name ending in
			// "jar" is opened as a jar.
			if (file.getName().toLowerCase().endsWith("jar")) { // jar file
				groupInfoInJar = getGroupNameInJar(file);
				if (groupInfo == null) groupInfo = groupInfoInJar;
			}

			// groupInfo cannot be null here, because it was filled from groupInfoInJar when the
			// file name gave nothing. The comparison is therefore safe from NullPointerException.
			// If the name and dap.info disagree on group or layer, the load fails.
			if (groupInfoInJar != null
					&& (!groupInfo.getName().equals(groupInfoInJar.getName())
							|| groupInfo.getBusinessLayer() != groupInfoInJar.getBusinessLayer())) {
				throw new DWRuntimeException(String.format(
						"dap info is different between jar file name(%s) and inside jar dap.info is different!",
						file.getAbsolutePath()));
			}
		}
		return groupInfo;
	}

	/**
	 * Create group info by properties file including extension layer name (optional)
	 * 
	 * The properties file location is @see #RESOURCE_LOCATION_DAP_INFO
	 * 
	 * @param dapInfoProperties
	 * @return group info
	 * @throws IOException
	 */
	public static DWSimplifiedGroupLocationInfo createGroupInfo(Properties dapInfoProperties) throws IOException {
		DWSimplifiedGroupLocationInfo groupInfo = null;
		String groupName = dapInfoProperties.getProperty(DAP_INFO_KEY_GROUP_NAME);
		// A missing or blank group.name gives null rather than a group with an empty name.
		if (groupName != null) {
			groupName = groupName.trim();
			if (groupName.length() > 0) {
				groupInfo = new DWSimplifiedGroupLocationInfo(groupName);

				String extensionLayerName = dapInfoProperties.getProperty(DAP_INFO_KEY_BUSINESS_EXTENSION_LAYER);
				// Unboxing throws NullPointerException when business.extension.layer names a layer
				// that is not configured.
				int layerIndex = getBusinessLayerIndex(extensionLayerName);

				groupInfo.setBusinessLayer(layerIndex);
			}
		}
		return groupInfo;
	}

	/**
	 * Get group name in jar file
	 * 
	 * The group name properties file location is @see #RESOURCE_LOCATION_DAP_INFO
	 * 
	 * @param file jar file
	 * @return group info, null if the jar contains no dap.info
	 * @throws IOException
	 */
	private static DWSimplifiedGroupLocationInfo getGroupNameInJar(File file) throws IOException {
		DWSimplifiedGroupLocationInfo groupInfo = null;

		// An unreadable or non-zip file propagates an IOException to the caller.
		try (JarFile jarFile = new JarFile(file)) {

			// try to detect new dap.info file
			ZipEntry dapInfoZip = jarFile.getEntry(DWSimplifiedResourceUtils.RESOURCE_LOCATION_DAP_INFO);

			if (dapInfoZip != null) {
				Properties dapInfoProperties = new Properties();
				try (InputStream jarInputStream = jarFile.getInputStream(dapInfoZip)) {
					dapInfoProperties.load(jarInputStream);
					groupInfo = createGroupInfo(dapInfoProperties);
				}
			}
		}
		return groupInfo;
	}

	/**
	 * Get group name information in package or zip file name according to the following conditions:
	 * 		1. check the file location that is match file format rule
	 * 		2. sample file name => servicename-G_pubservice-1.0-SNAPSHOT.jar
	 * 
	 * @param fileName file name
	 * @return the first metched object with group name and business layer, otherwise return null if not match
	 * <pre>
	 *     only parse group name and business layer by file name, don't contact to file system
	 * </pre>
	 * @throws IOException
	 */
	public static DWSimplifiedGroupLocationInfo getGroupNameFromFileName(String fileName) throws IOException {
		if (fileName == null) return null;

		String nameWithoutPath = FilenameUtils.getName(fileName);
		String groupName = null;
		DWSimplifiedGroupLocationInfo groupInfo = null;
		int businessLayer = BUSINESS_LAYER_STANDARD;

		// The regex is greedy up to the last ".jar". For "svc-G_sales_L1-1.0.jar" group 1 is
		// "sales_L1-1.0", and the split on "-" keeps "sales_L1".
		Matcher matcher = DWSimplifiedResourceUtils.PATTERN_IDENTIFIER_GROUP.matcher(nameWithoutPath);
		
		if (matcher.find()) { // find group identifier and get group name
			String roughResult = matcher.group(1);

			// Everything after the first "-" is treated as version text, so a group name
			// containing "-" is cut short.
			groupName = roughResult.split("-")[0];

			// check business extension layer id for getting business layer
			List<String> extLayerIdList = DWSimplifiedResourceUtils
					.getBusinessExtensionLayersIdOverrideList();

			// get business layer by layer id from high layer
			for (int i = 0; i < extLayerIdList.size(); i++) {
				String layerId = extLayerIdList.get(i);
				// The ids are tried highest layer first. This way "_L1_L2" is stripped whole
				// instead of only matching "_L1" when the name ends in "_L1_L2".
				if (groupName.endsWith(layerId)) { // detected layer id from group name end

					groupName = groupName.substring(0, groupName.length() - layerId.length());
					// The position is converted back, because the list is reversed: i=0 of 2 ids
					// gives layer 1.
					businessLayer = extLayerIdList.size() - i - 1;

					break;
				}
			}
			groupInfo = new DWSimplifiedGroupLocationInfo(groupName);
			groupInfo.setBusinessLayer(businessLayer);
		}

		// find continues past the first match. Because of the greedy regex a second match is rare,
		// and when one occurs it only logs a warning; the first match is kept.
		if (matcher.find()) {
			log.warn(String.format("DWSimplifiedResourceUtils getGroupName(%s) contains more than one group info", fileName));
		}

		return groupInfo;
	}

	/**
	 * get file name => ([prefix]-[baseNameBase][suffix].[extensionName])
	 * 
	 * @param prefix file prefix name, null will ignore prefix for file name
	 * @param baseNameBase file base name for business extension
	 * @param suffix suffix before file extension name, null will ignore suffix for file name
	 * @param extensionName extension name, null will ignore extension name for file name
	 * @return file name => ([prefix]-[baseNameBase][suffix].[extensionName])
	 */
	public static String getFileName(String prefix, String baseNameBase, String suffix, String extensionName) {
		String fileName = baseNameBase;

		if (prefix != null && prefix.trim().length() > 0) {
			// The prefix is trimmed and joined with "-", but the suffix below is appended
			// untrimmed and without a separator. Callers therefore pass the "_locale" suffix with
			// its own underscore.
			fileName = prefix.trim() + "-" + fileName;
		}
		if (suffix != null && suffix.trim().length() > 0) {
			fileName = fileName + suffix;
		}
		// A blank extension is skipped, so the name carries no trailing dot.
		if (extensionName != null && extensionName.trim().length() > 0) {
			fileName = fileName + "." + extensionName.trim();
		}
		return fileName;
	}

	/**
	 * Get the file names that order by business extension layer sequencely (self layer, ..., general layer)
	 *
	 * @param prefix 				prefix name, null will ignore prefix for file name
	 * @param fileBaseName 			file base name that don't contains layer name
	 * @param suffix 				suffix before file extension name, null will ignore suffix for file name
	 * @param extensionName 		extension name, null will ignore extension name for file name
	 * @return just file name that order by layer, no file path
	 * 			[prefix]-[fileBaseName(layer3)[suffix].[extensionName], ..., [prefix]-[fileBaseName(layer1)[suffix].[extensionName]
	 * @see #getGroupFileNameOverrideList(String, String, String, String)
	 * @see #getApplicationFileNameOverrideList(String, String, String)
	 */
	public static List<String> getFileNameOverrideList(String prefix, String fileBaseName, String suffix, String extensionName) {
		List<String> baseNameList = getFileBaseNameOverrideList(fileBaseName);

		// For prefix "config" on "G_sales" with layers "L1,L2", this gives [config-G_sales_L1_L2,
		// config-G_sales_L1, config-G_sales].
		return baseNameList.stream()
				.map(layerName -> getFileName(prefix, layerName, suffix, extensionName))
				.collect(Collectors.toList());
	}

}
