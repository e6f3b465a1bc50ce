/*
 * Scans the JVM class path for locations that belong to named groups, loads every class file in
 * them whose name has no '$', and passes each class to the subclass through onClassScan, which
 * fills a scan context of type T. scan() creates the context, runs innerScan, and then calls
 * completeInitialization on the resource manager when one is present. innerScan expands the class
 * path, including jar manifest Class-Path entries. GroupNameHelper maps each URL to a group. Each
 * group's locations are sorted and split into jar and directory providers, and the jars are
 * scanned before the directories. Classes are loaded through a class loader fixed when the helper
 * is built.
 */
package com.drarenor.app.service.simplified.utils;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.resource.simplified.DWSimplifiedGroupInfoComparator;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DWGroupScanHelper<T> {
    private Log log = LogFactory.getLog(DWGroupScanHelper.class);
    private DWSimplifiedResourceManager resourceManager;
    /**
     * Shared by all helpers. It must be set before a helper is constructed, because the
     * constructor picks the class loader once.
     */
    private static ClassLoader userDefinedClassLoader;
    public static void setUserDefinedClassLoader(ClassLoader userDefinedClassLoader) {
        DWGroupScanHelper.userDefinedClassLoader = userDefinedClassLoader;
    }

    /**
     * Precedence is the user-set loader, then the thread context loader when running inside a
     * standalone Tomcat, then the system class loader.
     */
    private static ClassLoader getDefaultClassLoader() {
        if (userDefinedClassLoader != null) {
            return userDefinedClassLoader;
        }

        if (DWPathUtils.isRunningInStandaloneTomcat()) {
            return Thread.currentThread().getContextClassLoader();
        }


        return ClassLoader.getSystemClassLoader();
    }

    private ClassLoader classLoader;
    protected abstract T createScanContext();

    public DWGroupScanHelper() {
        this(null, getDefaultClassLoader());
    }
    /**
     * A null scanSource falls back to the default loader. A null resourceManager skips group
     * registration and completeInitialization.
     */
    public DWGroupScanHelper(DWSimplifiedResourceManager resourceManager, ClassLoader scanSource) {
        if (scanSource == null) {
            classLoader = getDefaultClassLoader();
        } else {
            classLoader = scanSource;
        }

        this.resourceManager = resourceManager;
    }

    /**
     * Base wrapper that keeps the parsed group location so the scan callbacks can reach its name
     * and data.
     */
    public static abstract class DWSimplifiedGroupInfoProvider {
        private DWSimplifiedGroupLocationInfo groupInfo;
        protected DWSimplifiedGroupInfoProvider(DWSimplifiedGroupLocationInfo groupInfo) {
            this.groupInfo = groupInfo;
        }
        public DWSimplifiedGroupLocationInfo getGroupInfo() { return groupInfo; }
    }

    public static class DWSimplifiedClassPathGroupInfo extends DWSimplifiedGroupInfoProvider {
        private File classPath;
        /**
         * Resolves the directory from the location info. A URISyntaxException here is caught in
         * innerScan, which then drops this location.
         */
        protected DWSimplifiedClassPathGroupInfo(DWSimplifiedGroupLocationInfo groupInfo) throws URISyntaxException {
            super(groupInfo);
            classPath = DWSimplifiedGroupLocationInfo.createClassPath(groupInfo);
        }

        public File getClassPath() {
            return classPath;
        }
    }

    public static class DWSimplifiedJarFileGroupInfo extends DWSimplifiedGroupInfoProvider {
        private JarFile jarFile;
        /**
         * Opens the jar at construction, so an unreadable jar fails here and is dropped in
         * innerScan before any scan starts.
         */
        protected DWSimplifiedJarFileGroupInfo(DWSimplifiedGroupLocationInfo groupInfo) throws IOException, URISyntaxException {
            super(groupInfo);
            createJarFile();
        }

        public JarFile getJarFile() {
            return jarFile;
        }

        public void close() throws IOException {
            if (jarFile != null) {
                jarFile.close();
                jarFile = null;
            }
        }

        /**
         * Any handle already held is closed first, so the provider never holds two open jars.
         */
        public JarFile createJarFile() throws IOException, URISyntaxException {
            if (jarFile != null) {
                jarFile.close();
                jarFile = null;
            }
            jarFile = DWSimplifiedGroupLocationInfo.createJarFile(getGroupInfo());
            return jarFile;
        }
    }

    /**
     * Each jar is registered with the resource manager before its classes are scanned. An
     * exception from one jar is logged and the loop goes on with the next jar.
     */
    protected void onGroupJarScan(String groupName, List<DWSimplifiedJarFileGroupInfo> jarInfoList, T scanContext) {
        for(DWSimplifiedJarFileGroupInfo jarFileGroupInfo:jarInfoList){
            JarFile jarFile = jarFileGroupInfo.getJarFile();
            try{
                // 註冊資源
                if (resourceManager != null) {
                    resourceManager.registerGroup(jarFileGroupInfo.getGroupInfo());
                }

                onJarScan(jarFileGroupInfo.getGroupInfo(), jarFile, scanContext);
            } catch(Exception e) {
                onJarScanFiled(groupName, jarFile, e);
            }
        }
    }

    protected void onJarScan(DWSimplifiedGroupLocationInfo groupInfo, JarFile jarFile, T scanContext) {
        Enumeration<JarEntry> enumeration = jarFile.entries();
        while (enumeration.hasMoreElements()) {
            JarEntry jarEntry = enumeration.nextElement();
            String entryName = jarEntry.getName();
            // Class files whose names contain '$' are skipped, so nested, inner and anonymous
            // classes are never loaded directly.
            if(entryName.endsWith(".class") && !entryName.contains("$")) {
                // Derives the class name from the entry path, e.g. "com/x/Foo.class" becomes
                // "com.x.Foo.class", and dropping the last 6 characters leaves "com.x.Foo".
                String className = jarEntry.getName().replace('/', '.').substring(0, jarEntry.getName().length() - 6);
                Class<?> clazz;
                try {
                    clazz = classLoader.loadClass(className);
                    onClassScan(groupInfo.getName(), jarFile.getName(), clazz, scanContext);
                } catch (Throwable e) {
                    onClassScanFailed(groupInfo.getName(), jarFile, className, e);
                }
            }
        }

        // The jar is closed once all its entries are processed, so each provider's handle is used
        // for a single pass.
        try {
            jarFile.close();
        } catch (Exception e) {
            log.error("file=" + jarFile.getName() + " can't close properly!", e);
        }
    }

    /**
     * Walks the directory tree depth-first and returns absolute paths of .class files whose names
     * contain no '$'.
     */
    private List<String> searchAllClassesFile(File classesPath) {
        List<String> classesFileNameList = new ArrayList<>();
        File[] subFiles = classesPath.listFiles();
        for (File subFile : subFiles) {
            // 以當前路徑為基準再做一層遞迴搜尋
            if (subFile.isDirectory()) {
                classesFileNameList.addAll(searchAllClassesFile(subFile));
            } else {
                String fileName = subFile.getName();
                if (fileName.endsWith(".class") && !fileName.contains("$")) {
                    classesFileNameList.add(subFile.getAbsolutePath());
                }
            }
        }

        return classesFileNameList;
    }

    protected void onClassPathScan(DWSimplifiedGroupLocationInfo groupInfo, File classPath, T scanContext) {
        List<String> classesFileList = searchAllClassesFile(classPath);

        for (String classesFileName : classesFileList) {
            // Strips the root and its separator, e.g. root /a/classes and file
            // /a/classes/com/x/Foo.class give com/x/Foo.class, which then becomes com.x.Foo.
            classesFileName = classesFileName.substring(classPath.getAbsolutePath().length()+1);
            String className = classesFileName.replace(File.separatorChar, '.').substring(0, classesFileName.length() - 6);

            Class<?> clazz;
            try {
                clazz = classLoader.loadClass(className);
                // The relative file path is passed in the jarName slot for directory locations.
                onClassScan(groupInfo.getName(), classesFileName, clazz, scanContext);
            } catch (Throwable e) {
                onClassScanFailed(groupInfo.getName(), classPath, className, e);
            }
        }
    }

    /**
     * Mirrors onGroupJarScan for directories: register, then scan, with a failure in one directory
     * logged without stopping the others.
     */
    protected void onGroupClassPathScan(String groupName, List<DWSimplifiedClassPathGroupInfo> groupInfoList, T scanContext) {
        for(DWSimplifiedClassPathGroupInfo classPathGroupInfo : groupInfoList){
            File classPath = classPathGroupInfo.getClassPath();
            try {

                if (resourceManager != null) {
                    resourceManager.registerGroup(classPathGroupInfo.getGroupInfo());
                }

                onClassPathScan(classPathGroupInfo.getGroupInfo(), classPath, scanContext);
            } catch(Exception e) {
                onClassPathScanFiled(groupName, classPath, e);
            }
        }
    }

    private void innerScan(T scanContext) {
        GroupNameHelper groupNameHelper = new GroupNameHelper();
        try {
            List<URL> allUrls = new ArrayList<>();


            // Uses the java.class.path property, not the class loader's URLs, as the list of
            // locations to inspect.
            String[] classPaths = System.getProperty("java.class.path").split(File.pathSeparator);
            for(String path : classPaths){
                if (path.endsWith(".jar")) {
                    try (JarFile jarFile = new JarFile(path)) {
                        Manifest manifest = jarFile.getManifest();
                        if (null != manifest) {
                            Attributes mainAttributes = manifest.getMainAttributes();
                            String manifestClassPath = mainAttributes.getValue("Class-Path");

                            if (manifestClassPath != null && !manifestClassPath.isEmpty()) {
                                // Manifest Class-Path values are space-separated, so each token
                                // becomes one URL.
                                String[] manifestClassPathArray = manifestClassPath.split(" ");
                                for (String manifestPath : manifestClassPathArray) {
                                    // Each manifest entry is resolved against the jar's own URL,
                                    // so relative entries point next to the jar.
                                    URL url = new URL(new File(path).toURI().toURL(), manifestPath);
                                    allUrls.add(url);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.warn(String.format("DWGroupServiceLookupProcessor innerScan >> read manifest file failed, path = %s", path), e);
                    }
                }
                // Every class path entry, jar or not, is added itself after any manifest entries
                // it contributed.
                try {
                    allUrls.add(new File(path).toURI().toURL());
                } catch (Exception e) {
                    log.error(String.format("DWGroupServiceLookupProcessor innerScan >> classpath  init URL failed, path = %s", path), e);
                }

            }


            // URLs that resolve to no group, or whose group is excluded, are dropped by match.
            allUrls.stream().forEach(url -> groupNameHelper.match(url));

            DWSimplifiedGroupInfoComparator comparator = new DWSimplifiedGroupInfoComparator();
            // The map is a LinkedHashMap, so groups are processed in the order they were first
            // seen. Within a group, locations are ordered by the comparator before scanning.
            groupNameHelper.groupUrlList.forEach((groupName, urlList)->{
                urlList.sort(comparator);

                List<DWSimplifiedClassPathGroupInfo> classPathGroupInfoList = new ArrayList<>();
                List<DWSimplifiedJarFileGroupInfo> jarFileGroupInfoList = new ArrayList<>();
                for(DWSimplifiedGroupLocationInfo groupInfo : urlList){
                    try{
                        if (groupInfo.isClassPath()) {
                            classPathGroupInfoList.add(new DWSimplifiedClassPathGroupInfo(groupInfo));
                        } else {

                            jarFileGroupInfoList.add(new DWSimplifiedJarFileGroupInfo(groupInfo));
                        }
                    } catch (IOException | URISyntaxException e) {
                        log.warn(String.format("DWGroupScanHelper create JarFile(%s) failed!", groupInfo.getData()), e);
                    }
                }

                // Within each group, jars are scanned before directories, so for duplicate names a
                // directory class is seen later than a jar class.
                onGroupJarScan(groupName, jarFileGroupInfoList, scanContext);
                onGroupClassPathScan(groupName, classPathGroupInfoList, scanContext);
            });

            // Only reached when nothing above threw. It empties the group map.
            groupNameHelper.close();
        } catch (Exception e) {
            log.error("DWGroupServiceLookupProcessor innerScan failed!", e);
        }
    }

    /**
     * Called once per class that loaded successfully. The group name identifies which group the
     * class came from.
     */
    protected abstract void onClassScan(String groupName, String jarName, Class<?> clazz, T scanContext);
    protected void onJarScanFiled(String groupName, JarFile file, Exception e) {
        StringBuilder message = new StringBuilder();
        message.append("[").append(groupName).append("]");
        message.append(" jar=").append(file.getName()).append(" scan failed!");
        log.error(message.toString(), e);
    }

    protected void onClassPathScanFiled(String groupName, File classPath, Exception e) {
        StringBuilder message = new StringBuilder();
        message.append("[").append(groupName).append("]");
        // Directory failures are logged with the same "jar=" label, showing the absolute directory
        // path.
        message.append(" jar=").append(classPath.getAbsolutePath()).append(" scan failed!");
        log.error(message.toString(), e);
    }

    /**
     * The two public overloads reduce the source to a string so that all class failures share one
     * message format.
     */
    protected void onClassScanFailed(String groupName, JarFile file, String className, Throwable e) {
        onClassScanFailed(groupName, file.getName(), className, e);
    }

    protected void onClassScanFailed(String groupName, File filePath, String className, Throwable e) {
        onClassScanFailed(groupName, filePath.getAbsolutePath(), className, e);
    }

    private void onClassScanFailed(String groupName, String source, String className, Throwable e) {
        StringBuilder message = new StringBuilder();
        message.append("[").append(groupName).append("]");
        message.append(" source=").append(source);
        message.append(" class=").append(className).append(" scan failed!");
        log.error(message, e);
    }

    private class GroupNameHelper {
        private Field csuField;
        private Field dirField;
        /**
         * Group name to the locations found for it, in insertion order.
         */
        private Map<String, List<DWSimplifiedGroupLocationInfo>> groupUrlList = new LinkedHashMap<>();
        
        /**
         * Jar URLs are resolved through their URI and anything else as a directory. A directory
         * that matches a group has its URL rewritten to the directory's own URI form. Any parsing
         * error leaves groupInfo null, so the URL is ignored.
         */
        public void match(URL url) {
            DWSimplifiedGroupLocationInfo groupInfo = null;
            try {
            	// 依 jar 或目錄路徑解析群組資訊
            	String file = url.getFile();
            	if(file.endsWith(".jar")) {
            		groupInfo = DWSimplifiedResourceUtils.getGroupName(url.toURI());
            	}else {
            		File dir = new File(url.toURI());
            		groupInfo = DWSimplifiedResourceUtils.getGroupName(dir);
                    if(groupInfo != null) {
                    	url = dir.toURI().toURL();
                    }
            	}
            } catch (Exception e) {
                log.warn("Parse loaded jar group name failed", e);
            }
            
            if(groupInfo == null)
            	return;
            if (DWSimplifiedResourceManager.isGroupExcluded(groupInfo.getName())) {
                log.warn(String.format("Group [%s] has been excluded!", groupInfo.getName()));
            } else {

                // The URL is stored on the location so it can be reached later, e.g. in the
                // failure warning in innerScan.
                groupInfo.setData(url);
                List<DWSimplifiedGroupLocationInfo> urlList = groupUrlList.computeIfAbsent(groupInfo.getName(), k -> new ArrayList<>());
                urlList.add(groupInfo);
            }
        }
        
        /**
         * Resets any reflective field accessibility before dropping the references, and then
         * clears the collected groups.
         */
        public void close() {
            if (csuField != null) {
                csuField.setAccessible(false);
                csuField = null;
            }
            if (dirField != null) {
                dirField.setAccessible(false);
                dirField = null;
            }
            if (groupUrlList != null) {
                groupUrlList.clear();
            }
        }
    }
    
    /**
     * completeInitialization runs after every scan, even a failed one, because innerScan catches
     * its own exceptions.
     */
    public T scan() {
    
    	T scanContext = createScanContext();
        innerScan(scanContext);
        if (resourceManager != null) {
            resourceManager.completeInitialization();
        }

        return scanContext;
    }
}
