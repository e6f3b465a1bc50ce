/*
 * Computes and holds, in static string fields, the folder paths for four layers (platform,
 * application, industry under application, customization under application), each with conf, lib,
 * lang and module entries. When the class loads, its static block finds the run path, stores it as
 * the backend path, builds the layer paths from it and logs them at debug level. Callers read the
 * paths through the getters, and the per-module getters append a module name and a sub-folder to a
 * layer's module path. enableClassPathMode overwrites the same fields with classpath prefixes, and
 * loadPath rebuilds the file paths from the backend path, so whichever ran last decides what every
 * getter returns. getConnAuthKeyPath searches the disk beside the backend folder for a key file.
 */
package com.drarenor.app.common;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves the backend folder layout: platform, application, application industry and
 * application customization, each with conf, lib, lang and module folders.
 */
public final class DWPathUtils {
	
	/**
	 * The class keeps no instance state; every field and method is static.
	 */
	DWPathUtils(){
	}

	private static Log log = LogFactory.getLog(DWPathUtils.class);
	//constant
	public static final String PLATFORM="platform";
	public static final String APP="application";
	public static final String INDUSTRY="industry";
	public static final String CUSTOMIZATION="customization";
	public static final String MODULE="module";
	public static final String CONFIG="conf";
	public static final String LIB="lib";
	public static final String LANG="lang";
		
	/**
	 * Set once by the static block from getRunPath; every layer path below is built from it by
	 * loadPath.
	 */
	private static String BACKEND_PATH;
	private static String PLATFORM_CONF_PATH;
	private static String PLATFORM_LIB_PATH;
	private static String PLATFORM_MODULE_PATH;
	private static String PLATFORM_LANG_PATH;
	private static String APPLICATION_CONF_PATH;
	private static String APPLICATION_LIB_PATH;
	private static String APPLICATION_LANG_PATH;
	private static String APPLICATION_MODULE_PATH;
	private static String INDUSTRY_CONF_PATH;
	private static String INDUSTRY_LIB_PATH;
	private static String INDUSTRY_LANG_PATH;
	private static String INDUSTRY_MODULE_PATH;
	private static String CUSTOMIZATION_CONF_PATH;
	private static String CUSTOMIZATION_LIB_PATH;
	private static String CUSTOMIZATION_LANG_PATH;
	private static String CUSTOMIZATION_MODULE_PATH;
	/**
	 * Read once at class load; if the variable is missing the value is false, and if present only
	 * a case-insensitive "true" gives true under Boolean.parseBoolean.
	 */
	private static boolean runningInStandaloneTomcat = System.getenv().containsKey("runningInStandaloneTomcat") ? Boolean.parseBoolean(System.getenv().get("runningInStandaloneTomcat")) : false;
	/**
	 * Starts empty and is set only when getRunPath finds a folder under webapps, so outside
	 * standalone Tomcat it stays "".
	 */
	private static String contextPath="";
	
	/**
	 * Check the runtime environment of tomcat
	 * @return {@code true} if runtime environment is standalone tomcat<br>
	 * 		   {@code false} if runtime environment is not standalone tomcat
	 */
	public static boolean isRunningInStandaloneTomcat(){
		return runningInStandaloneTomcat;
	}
	
	/**
	 * Builds the folder paths under the backend path.
	 */
	public static void loadPath(){
		//Get Platform Path
		String basePlatformPath = BACKEND_PATH + File.separator +PLATFORM;
		// With a backend path of /srv/app on a Unix separator, this gives /srv/app/platform/conf,
		// and the next lines give platform/lib, platform/module and platform/lang.
		PLATFORM_CONF_PATH = basePlatformPath + File.separator + CONFIG;
		PLATFORM_LIB_PATH = basePlatformPath + File.separator + LIB;
		PLATFORM_MODULE_PATH = basePlatformPath + File.separator + MODULE;
		PLATFORM_LANG_PATH =  basePlatformPath + File.separator + LANG;
		
		//Get Application Path
		String baseApplicationPath = BACKEND_PATH + File.separator + APP;
		APPLICATION_CONF_PATH = baseApplicationPath + File.separator  + CONFIG;
		APPLICATION_LIB_PATH = baseApplicationPath + File.separator  + LIB;
		APPLICATION_LANG_PATH = baseApplicationPath + File.separator  + LANG;
		APPLICATION_MODULE_PATH = baseApplicationPath + File.separator  + MODULE;
		
		//Get industry Path
		String baseIndustryPath = baseApplicationPath + File.separator + INDUSTRY;
		// The industry layer sits inside the application folder, so its conf path is
		// /srv/app/application/industry/conf for a backend path of /srv/app.
		INDUSTRY_CONF_PATH = baseIndustryPath + File.separator + CONFIG;
		INDUSTRY_LIB_PATH = baseIndustryPath + File.separator + LIB;
		INDUSTRY_LANG_PATH = baseIndustryPath + File.separator + LANG;
		INDUSTRY_MODULE_PATH = baseIndustryPath + File.separator + MODULE;
		
		//Get Customization Path
		String baseCustomizationPath = baseApplicationPath +File.separator + CUSTOMIZATION;
		CUSTOMIZATION_CONF_PATH = baseCustomizationPath  + File.separator +  CONFIG;
		CUSTOMIZATION_LIB_PATH = baseCustomizationPath  + File.separator +  LIB;
		CUSTOMIZATION_LANG_PATH = baseCustomizationPath  + File.separator +  LANG;
		CUSTOMIZATION_MODULE_PATH = baseCustomizationPath  + File.separator +  MODULE;
	}
	
	/**
	 * Replaces every layer path with a classpath-style prefix; the values stay until loadPath runs
	 * again, and log is not called again here.
	 */
	public static void enableClassPathMode(){
		//Get Platform Path
		String basePlatformPath = MODE_CLASSPATH_PATH_PREFIX + PLATFORM;
		// Only platform conf gets its own marker, classpath:platform:, while platform lib, module
		// and lang all become just classpath:.
		PLATFORM_CONF_PATH = basePlatformPath + ":";
		PLATFORM_LIB_PATH = MODE_CLASSPATH_PATH_PREFIX ;
		PLATFORM_MODULE_PATH = MODE_CLASSPATH_PATH_PREFIX;
		PLATFORM_LANG_PATH = MODE_CLASSPATH_PATH_PREFIX;
		
		//Get Application Path
		String baseApplicationPath = MODE_CLASSPATH_PATH_PREFIX ;
		APPLICATION_CONF_PATH = baseApplicationPath;
		APPLICATION_LIB_PATH = baseApplicationPath;
		APPLICATION_LANG_PATH = baseApplicationPath;
		APPLICATION_MODULE_PATH = baseApplicationPath;
		
		//Get industry Path
		String baseIndustryPath = MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX;
		INDUSTRY_CONF_PATH = baseIndustryPath;
		INDUSTRY_LIB_PATH = baseIndustryPath;
		INDUSTRY_LANG_PATH = baseIndustryPath;
		INDUSTRY_MODULE_PATH = baseIndustryPath;
		
		//Get Customization Path
		String baseCustomizationPath = MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX;
		CUSTOMIZATION_CONF_PATH = baseCustomizationPath;
		CUSTOMIZATION_LIB_PATH = baseCustomizationPath;
		CUSTOMIZATION_LANG_PATH = baseCustomizationPath;
		CUSTOMIZATION_MODULE_PATH = baseCustomizationPath;
	}
	
	
	
	private static void log(){
		// Each debug line is the class name in brackets, then the label, an equals sign and the
		// value.
		String logFormat="[%s]%s=%s";
		String logClass=DWPathUtils.class.getName();
		log.debug(String.format(logFormat, logClass,"Running in Standalone Tomcat =" , runningInStandaloneTomcat));
		log.debug(String.format(logFormat, logClass,"context path =" , contextPath));
		log.debug(String.format(logFormat, logClass,"BackendPath=" , BACKEND_PATH));
		log.debug(String.format(logFormat, logClass,"BackendPath=" , BACKEND_PATH));
		log.debug(String.format(logFormat, logClass,"PlatformConfPath=" ,PLATFORM_CONF_PATH));
		log.debug(String.format(logFormat, logClass,"PlatformLibPath=" ,PLATFORM_LIB_PATH));
		log.debug(String.format(logFormat, logClass,"PlatformModulePath=" ,PLATFORM_MODULE_PATH));
		log.debug(String.format(logFormat, logClass,"PlatformLangPath=" ,PLATFORM_LANG_PATH));
		log.debug(String.format(logFormat, logClass,"ApplicationConfPath=" , APPLICATION_CONF_PATH));
		log.debug(String.format(logFormat, logClass,"ApplicationLibPath=" , APPLICATION_LIB_PATH));
		log.debug(String.format(logFormat, logClass,"ApplicationLangPath=" , APPLICATION_LANG_PATH));
		log.debug(String.format(logFormat, logClass,"ApplicationModulePath=" , APPLICATION_MODULE_PATH));
		log.debug(String.format(logFormat, logClass,"IndustryConfPath=" , INDUSTRY_CONF_PATH));
		log.debug(String.format(logFormat, logClass,"IndustryLibPath=" , INDUSTRY_LIB_PATH));
		log.debug(String.format(logFormat, logClass,"IndustryLangPath=" , INDUSTRY_LANG_PATH));
		log.debug(String.format(logFormat, logClass,"IndustryModulePath=" , INDUSTRY_MODULE_PATH));
		log.debug(String.format(logFormat, logClass,"CustomizationConfPath=" ,CUSTOMIZATION_CONF_PATH));
		log.debug(String.format(logFormat, logClass,"CustomizationLibPath=" ,CUSTOMIZATION_LIB_PATH));
		log.debug(String.format(logFormat, logClass,"CustomizationLangPath=" ,CUSTOMIZATION_LANG_PATH));
		log.debug(String.format(logFormat, logClass,"CustomizationModulePath=" ,CUSTOMIZATION_MODULE_PATH));
		
	}
	
	/**
	 * Looks beside the backend folder for drarenor/update/ConnAuthKey, matching each name
	 * case-insensitively, and throws when a level has no match.
	 */
	public static String getConnAuthKeyPath() throws Exception{
		// The search starts from the backend folder's parent, so the drarenor folder must be a
		// sibling of the backend folder.
		File backendFolder=new File(getBackendPath());
		File applicationFolder=backendFolder.getParentFile();
		// listFiles gives no fixed order, so if several entries match the name in different case,
		// which one index 0 picks is not defined.
		File[] drarenorFolder=applicationFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
					return ("drarenor".equalsIgnoreCase(name));
			}
		});
		// Each level throws a plain Exception naming the missing folder instead of returning null,
		// so callers never get an empty path.
		if (drarenorFolder.length==0){
			throw new Exception("Drarenor folder don't exist");
		}
		File[] updateFolder=drarenorFolder[0].listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
					return ("update".equalsIgnoreCase(name));
			}
		});
		if (updateFolder.length==0){
			throw new Exception("Update folder don't exist");
		}
		// Declared final so the anonymous filter below can read it.
		final String connAuthKeyFileName="ConnAuthKey";
		File[] connAuthKeyFile=updateFolder[0].listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (connAuthKeyFileName.equalsIgnoreCase(name)){
					return true;
				}
				return false;
			}
		});
		if (connAuthKeyFile.length==0){
			throw new Exception("ConnAuthKey don't exist");
		}
		// Returns the absolute path of the first match, for example
		// <parent>/drarenor/update/ConnAuthKey.
		return connAuthKeyFile[0].getAbsolutePath();
	}
	
	/**
	 * 取得執行環境跟路
	 * @return WebApp 根目錄
	 */
	public static String getRunPath() {
		// Only standalone Tomcat walks the folder tree; any other run uses the working directory.
		if(runningInStandaloneTomcat){
			try {
				// Starts from the folder of the classpath root, the location of resource "/", and
				// then climbs toward the filesystem root.
				String runPath = new File(DWPathUtils.class.getResource("/").toURI()).getAbsolutePath();
				File current = new File(runPath);
				while(current != null && current.getParentFile() != null){
					if ("webapps".equalsIgnoreCase(current.getParentFile().getName())){
						// For /opt/tomcat/webapps/app/WEB-INF/classes the loop climbs to
						// /opt/tomcat/webapps/app, whose parent is webapps, so contextPath becomes
						// /app and that folder is returned.
						contextPath = "/"+current.getName();
						return current.getAbsolutePath();
					}
					current = current.getParentFile(); 
				}
			} catch (Exception e) {
				// Any failure while finding the resource or converting its URI is wrapped in an
				// unchecked exception, which fails the static block that calls this method.
				throw new IllegalStateException("無法取得 WebApp 根目錄", e);
			}
			// Reached when no ancestor has a parent named webapps; the check ignores case.
			throw new IllegalStateException("Can not find webapp relative path!");
		}
		// Outside standalone Tomcat the result is the JVM's working directory, and contextPath is
		// not set.
		return System.getProperty("user.dir");
	}
	
	
	/**
	 * Returns the value set by getRunPath, so it is empty unless the standalone Tomcat branch
	 * found a webapps folder.
	 */
	public static String getContextPath(){
		return contextPath;
	}

	public static String getBackendPath()
	{
		return BACKEND_PATH;
	}
	
	// platform
	public static String getPlatformConfPath() {
		return PLATFORM_CONF_PATH;
	}
	
	public static boolean isPlatformConfPath(String path) {
		// Plain string equality with no path normalization, so a trailing separator or a different
		// separator makes it false; a null path gives false.
		return PLATFORM_CONF_PATH.equals(path);
	}

	public static String getPlatformLibPath() {
		return PLATFORM_LIB_PATH;
	}

	public static String getPlatformModulePath()
	{
		return PLATFORM_MODULE_PATH;
	}
	
	public static String getPlatformLangPath(){
		return PLATFORM_LANG_PATH;
	}
	public static String getPlatformModulePath(String moduleName)
	{
		// For module "m" this is <platform module path>/m, and the conf, lib and lang getters add
		// one more level.
		return getPlatformModulePath() + File.separator  + moduleName;
	}
	
	public static String getPlatformModuleConfPath(String moduleName)
	{
		return getPlatformModulePath(moduleName) +  File.separator + CONFIG;
	}
	
	public static boolean isPlatformModuleConfPath(String path) {
		// Checks only the prefix and the suffix, so any depth between them passes, for example
		// module/a/b/conf; a null path throws NullPointerException.
		return path.startsWith(getPlatformModulePath() + File.separator) && path.endsWith(File.separator + CONFIG);
	}
	
	public static String getPlatformModuleLibPath(String moduleName){
		return getPlatformModulePath(moduleName) +  File.separator + LIB;
	}
	
	public static String getPlatformModuleLangPath(String moduleName){
		return getPlatformModulePath(moduleName) +  File.separator + LANG;
	}
	
	//application
	public static String getApplicationConfPath() {
		return APPLICATION_CONF_PATH;
	}
	
	public static boolean isApplicationConfPath(String path) {
		// Exact match as in isPlatformConfPath; the industry and customization layers have no such
		// check.
		return APPLICATION_CONF_PATH.equals(path);
	}
	
	public static String getApplicationLibPath() {
		return APPLICATION_LIB_PATH;
	}
	
	public static String getApplicationLangPath() {
		return APPLICATION_LANG_PATH;
	}
	
	public static String getApplicationModulePath()
	{
		return APPLICATION_MODULE_PATH;
	}
	
	public static String getApplicationModulePath(String moduleName)
	{
		return getApplicationModulePath() + File.separator + moduleName;
	}
	
	public static String getApplicationModuleConfPath(String moduleName)
	{
		return getApplicationModulePath(moduleName) +  File.separator +  CONFIG;
	}
	
	public static boolean isApplicationModuleConfPath(String path) {
		// Same prefix and suffix test as the platform form, with the application module path as
		// the prefix.
		return path.startsWith(getApplicationModulePath() + File.separator) && path.endsWith(File.separator + CONFIG);
	}
	
	public static String getApplicationModuleLibPath(String moduleName){
		return getApplicationModulePath(moduleName) +  File.separator + LIB;
	}
	
	public static String getApplicationModuleLangPath(String moduleName){
		return getApplicationModulePath(moduleName) +  File.separator + LANG;
	}
	
	//industry
	public static String getIndustryConfPath() {
		return INDUSTRY_CONF_PATH;
	}
	
	public static String getIndustryLibPath() {
		return INDUSTRY_LIB_PATH;
	}
	
	public static String getIndustryLangPath() {
		return INDUSTRY_LANG_PATH;
	}
	
	// industry module
	public static String getIndustryModulePath() {
		return INDUSTRY_MODULE_PATH;
	}
	
	public static String getIndustryModulePath(String moduleName)
	{
		return getIndustryModulePath() + File.separator + moduleName;
	}
	
	public static String getIndustryModuleConfPath(String moduleName)
	{
		return getIndustryModulePath(moduleName) +  File.separator +  CONFIG;
	}
	
	public static String getIndustryModuleLibPath(String moduleName){
		return getIndustryModulePath(moduleName) +  File.separator + LIB;
	}
	
	public static String getIndustryModuleLangPath(String moduleName){
		return getIndustryModulePath(moduleName) +  File.separator + LANG;
	}
	
	//customization
	public static String getCustomizationConfPath() {
		return CUSTOMIZATION_CONF_PATH;
	}
	
	public static String getCustomizationLibPath() {
		return CUSTOMIZATION_LIB_PATH;
	}
	
	public static String getCustomizationLangPath() {
		return CUSTOMIZATION_LANG_PATH;
	}
	
	// customization module
	public static String getCustomizationModulePath() {
		return CUSTOMIZATION_MODULE_PATH;
	}
	
	public static String getCustomizationModulePath(String moduleName)
	{
		// Built from the current customization module path, so after enableClassPathMode this
		// gives the classpath prefix followed by a separator and the name.
		return getCustomizationModulePath() + File.separator + moduleName;
	}
	
	public static String getCustomizationModuleConfPath(String moduleName)
	{
		return getCustomizationModulePath(moduleName) +  File.separator +  CONFIG;
	}
	
	public static String getCustomizationModuleLibPath(String moduleName){
		return getCustomizationModulePath(moduleName) +  File.separator + LIB;
	}
	
	public static String getCustomizationModuleLangPath(String moduleName){
		return getCustomizationModulePath(moduleName) +  File.separator + LANG;
	}
	
	static
	{
		// Runs after the field initializers above, so log and runningInStandaloneTomcat are
		// already set; getRunPath must come first because loadPath reads BACKEND_PATH.
		BACKEND_PATH = getRunPath();
		loadPath();
		// Logs the paths built by loadPath; a later enableClassPathMode call is not logged.
		log();
	}
	
	/**
	 * A compile-time constant, so enableClassPathMode and the next two constants can use it even
	 * though it is declared below the static block.
	 */
	public static final String MODE_CLASSPATH_PATH_PREFIX="classpath:";
	public static final String MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX = MODE_CLASSPATH_PATH_PREFIX + INDUSTRY + ":";
	/**
	 * Both names are joined to the INDUSTRY constant, giving classpath:industry:customization:.
	 */
	public static final String MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX = MODE_CLASSPATH_PATH_PREFIX + INDUSTRY + ":" + CUSTOMIZATION + ":";
	/**
	 * Uses File.separator, so this is not a compile-time constant and is set only after the static
	 * block has run; on Unix its value is /conf/.
	 */
	public static final String MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER = File.separator + CONFIG + File.separator;
}
