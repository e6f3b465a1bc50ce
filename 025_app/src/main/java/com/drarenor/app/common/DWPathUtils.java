/*
 * Derives the folder layout of the platform, application, industry and customization layers from
 * the working directory captured at class load, each layer split into conf, lib, module and lang
 * folders. A static initializer computes every path through loadPath and logs them at debug level.
 * enableClassPathMode replaces them all with "classpath:" prefixes, and loadPath restores the
 * folder form. Getters return the current values, and the per-module helpers append a module name
 * and a subfolder to a layer's module path. getConnAuthKeyPath separately searches beside the
 * backend folder for a key file.
 */
package com.drarenor.app.common;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 路径访问的工具类
 *
 */
public final class DWPathUtils {
	// 工具类, 仅限同包内实例化
	DWPathUtils() {
	}

	private static Log log = LogFactory.getLog(DWPathUtils.class);

	/**
	 * Folder names joined under the backend path; CONFIG, LIB and LANG also supply the last
	 * segment of the per-module helper paths.
	 */
	public static final String PLATFORM = "platform";
	public static final String APP = "application";
	public static final String INDUSTRY = "industry";
	public static final String CUSTOMIZATION = "customization";
	public static final String MODULE = "module";
	public static final String CONFIG = "conf";
	public static final String LIB = "lib";
	public static final String LANG = "lang";

	/**
	 * Initialized before the static block below because static initializers run in text order, so
	 * loadPath sees the working directory; nothing in this class reassigns it afterwards.
	 */
	private static String BACKEND_PATH = getRunPath();
	/**
	 * These sixteen fields are set by loadPath or enableClassPathMode; they are not final, so
	 * either call can switch them after class load.
	 */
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

	public static final String MODE_CLASSPATH_PATH_PREFIX = "classpath:";
	/**
	 * Each prefix extends the previous one: "classpath:", then "classpath:industry:", then
	 * "classpath:industry:customization:".
	 */
	public static final String MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX = MODE_CLASSPATH_PATH_PREFIX + INDUSTRY + ":";
	public static final String MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX = MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX + CUSTOMIZATION + ":";

	/**
	 * With "/" as separator this is "/conf/".
	 */
	public static final String MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER = File.separator + CONFIG + File.separator;

	static {
		//1. 加载路径
		loadPath();
		//2. 记录路径
		log();
	}

	/**
	 * 加载路径
	 */
	public static void loadPath() {
		//平台层
		String basePlatformPath = BACKEND_PATH + File.separator + PLATFORM;
		// Example with working directory /srv/app and "/" as separator: platform conf becomes
		// /srv/app/platform/conf and application conf becomes /srv/app/application/conf.
		PLATFORM_CONF_PATH = basePlatformPath + File.separator + CONFIG;
		PLATFORM_LIB_PATH = basePlatformPath + File.separator + LIB;
		PLATFORM_MODULE_PATH = basePlatformPath + File.separator + MODULE;
		PLATFORM_LANG_PATH = basePlatformPath + File.separator + LANG;
		//业务层
		String baseApplicationPath = BACKEND_PATH + File.separator + APP;
		APPLICATION_CONF_PATH = baseApplicationPath + File.separator + CONFIG;
		APPLICATION_LIB_PATH = baseApplicationPath + File.separator + LIB;
		APPLICATION_LANG_PATH = baseApplicationPath + File.separator + LANG;
		APPLICATION_MODULE_PATH = baseApplicationPath + File.separator + MODULE;

		// Industry and customization folders sit inside the application folder, so industry conf
		// becomes /srv/app/application/industry/conf in the example above, while platform stays a
		// sibling of application.
		String baseIndustryPath = baseApplicationPath + File.separator + INDUSTRY;
		//行业层
		INDUSTRY_CONF_PATH = baseIndustryPath + File.separator + CONFIG;
		INDUSTRY_LIB_PATH = baseIndustryPath + File.separator + LIB;
		INDUSTRY_LANG_PATH = baseIndustryPath + File.separator + LANG;
		INDUSTRY_MODULE_PATH = baseIndustryPath + File.separator + MODULE;

		//客制层
		String baseCustomizationPath = baseApplicationPath + File.separator + CUSTOMIZATION;
		CUSTOMIZATION_CONF_PATH = baseCustomizationPath + File.separator + CONFIG;
		CUSTOMIZATION_LIB_PATH = baseCustomizationPath + File.separator + LIB;
		CUSTOMIZATION_LANG_PATH = baseCustomizationPath + File.separator + LANG;
		CUSTOMIZATION_MODULE_PATH = baseCustomizationPath + File.separator + MODULE;
	}

	public static void enableClassPathMode() {
		//平台层
		PLATFORM_CONF_PATH = MODE_CLASSPATH_PATH_PREFIX;
		PLATFORM_LIB_PATH = MODE_CLASSPATH_PATH_PREFIX;
		PLATFORM_MODULE_PATH = MODE_CLASSPATH_PATH_PREFIX;
		PLATFORM_LANG_PATH = MODE_CLASSPATH_PATH_PREFIX;

		//业务层
		APPLICATION_CONF_PATH = MODE_CLASSPATH_PATH_PREFIX;
		APPLICATION_LIB_PATH = MODE_CLASSPATH_PATH_PREFIX;
		APPLICATION_LANG_PATH = MODE_CLASSPATH_PATH_PREFIX;
		APPLICATION_MODULE_PATH = MODE_CLASSPATH_PATH_PREFIX;
		
		//行业层
		INDUSTRY_CONF_PATH = MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX;
		INDUSTRY_LIB_PATH = MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX;
		INDUSTRY_LANG_PATH = MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX;
		INDUSTRY_MODULE_PATH = MODE_CLASSPATH_EXTENSION_LAYER_INDUSTRY_PATH_PREFIX;

		//客制层
		String baseCustomizationPath = MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX;
		CUSTOMIZATION_CONF_PATH = MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX;
		CUSTOMIZATION_LIB_PATH = MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX;
		CUSTOMIZATION_LANG_PATH = MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX;
		CUSTOMIZATION_MODULE_PATH = MODE_CLASSPATH_EXTENSION_LAYER_CUSTOMIZATION_PATH_PREFIX;
	}

	/**
	 * 记录路径
	 */
	private static void log() {
		// Each label already ends in "=", so a line reads
		// "[com.drarenor.app.common.DWPathUtils]BackendPath==/srv/app"; the lines appear only when
		// debug logging is enabled for this logger.
		String logFormat = "[%s]%s=%s";
		String logClass = DWPathUtils.class.getName();

		//平台层
		log.debug(String.format(logFormat, logClass, "BackendPath=", BACKEND_PATH));
		log.debug(String.format(logFormat, logClass, "PlatformConfPath=", PLATFORM_CONF_PATH));
		log.debug(String.format(logFormat, logClass, "PlatformLibPath=", PLATFORM_LIB_PATH));
		log.debug(String.format(logFormat, logClass, "PlatformModulePath=", PLATFORM_MODULE_PATH));
		log.debug(String.format(logFormat, logClass, "PlatformLangPath=", PLATFORM_LANG_PATH));

		//业务层
		log.debug(String.format(logFormat, logClass, "ApplicationConfPath=", APPLICATION_CONF_PATH));
		log.debug(String.format(logFormat, logClass, "ApplicationLibPath=", APPLICATION_LIB_PATH));
		log.debug(String.format(logFormat, logClass, "ApplicationLangPath=", APPLICATION_LANG_PATH));
		log.debug(String.format(logFormat, logClass, "ApplicationModulePath=", APPLICATION_MODULE_PATH));

		//行业层
		log.debug(String.format(logFormat, logClass, "IndustryConfPath=", INDUSTRY_CONF_PATH));
		log.debug(String.format(logFormat, logClass, "IndustryLibPath=", INDUSTRY_LIB_PATH));
		log.debug(String.format(logFormat, logClass, "IndustryLangPath=", INDUSTRY_LANG_PATH));
		log.debug(String.format(logFormat, logClass, "IndustryModulePath=", INDUSTRY_MODULE_PATH));

		//客制层
		log.debug(String.format(logFormat, logClass, "CustomizationConfPath=", CUSTOMIZATION_CONF_PATH));
		log.debug(String.format(logFormat, logClass, "CustomizationLibPath=", CUSTOMIZATION_LIB_PATH));
		log.debug(String.format(logFormat, logClass, "CustomizationLangPath=", CUSTOMIZATION_LANG_PATH));
		log.debug(String.format(logFormat, logClass, "CustomizationModulePath=", CUSTOMIZATION_MODULE_PATH));
	}

	/**
	 * 取得认证连接秘钥文件的路径
	 * 秘钥文件位于后端目录上层的 drarenor/update/ConnAuthKey
	 */
	public static String getConnAuthKeyPath() throws Exception {
		// Looks in the parent of the backend folder for drarenor/update/ConnAuthKey. Each name is
		// matched without regard to case, and the first match returned by listFiles is taken.
		File backendFolder = new File(getBackendPath());
		File applicationFolder = backendFolder.getParentFile();
		File[] drarenorFolder = applicationFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return "drarenor".equalsIgnoreCase(name);
			}
		});
		// Each missing level raises a checked Exception naming the folder or file that was not
		// found.
		if( drarenorFolder.length == 0 ) {
			throw new Exception( "Drarenor folder don't exist" );
		}

		File[] updateFolder = drarenorFolder[0].listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return "update".equalsIgnoreCase(name);
			}
		});
		if( updateFolder.length == 0 ) {
			throw new Exception( "Update folder don't exist" );
		}

		File[] connAuthKeyFile = updateFolder[0].listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return "ConnAuthKey".equalsIgnoreCase(name);
			}
		});
		if( connAuthKeyFile.length == 0 ) {
			throw new Exception( "ConnAuthKey don't exist" );
		}

		// The result keeps the on-disk spelling of each name, so a folder stored as DRARENOR
		// appears that way in the path.
		return connAuthKeyFile[0].getAbsolutePath();
	}

	/**
	 * 取得目前所在路径
	 */
	public static String getRunPath() {
		// Reads the system property on every call, unlike getBackendPath, which returns the value
		// captured when the class loaded.
		return System.getProperty("user.dir");
	}

	/**
	 * 取得目前所在路径
	 */
	public static String getBackendPath() {
		// Fixed at class initialization, even if user.dir changes later.
		return BACKEND_PATH;
	}

	/**
	 * 取得平台配置档(Configuration Files) 所在路径
	 */
	public static String getPlatformConfPath() {
		return PLATFORM_CONF_PATH;
	}

	/**
	 * 指定路径是否为平台配置档路径
	 * @param path 路径
	 * @return 是否
	 */
	public static boolean isPlatformConfPath(String path) {
		// Exact string comparison with no normalization, so a trailing separator or different
		// letter case yields false.
		return PLATFORM_CONF_PATH.equals(path);
	}

	/**
	 * 取得平台引用档(Library Files) 所在路径
	 */
	public static String getPlatformLibPath() {
		return PLATFORM_LIB_PATH;
	}

	/**
	 * 取得平台模組(Module Files) 所在路径
	 */
	public static String getPlatformModulePath() {
		return PLATFORM_MODULE_PATH;
	}

	/**
	 * 取得平台语系檔(Language Files) 所在路径
	 */
	public static String getPlatformLangPath() {
		return PLATFORM_LANG_PATH;
	}

    /**
     * 取得平台功能模组档路径
     * @param moduleName 功能模组名称
     * @return 平台功能模组档路径
     */
    public static String getPlatformModulePath(String moduleName) {
        // Plain concatenation: module "sales" in the example layout gives
        // /srv/app/platform/module/sales, and a null name is appended as the text "null".
        return getPlatformModulePath() + File.separator + moduleName;
    }

    /**
     * 取得平台功能模组配置档路径
     * @param moduleName 功能模组名称
     * @return 平台功能模组配置档路径
     */
    public static String getPlatformModuleConfPath(String moduleName) {
        // Module "sales" gives /srv/app/platform/module/sales/conf, which isPlatformModuleConfPath
        // accepts.
        return getPlatformModulePath(moduleName) + File.separator + CONFIG;
    }

    /**
     * 判断是否为平台功能模组配置档路径
     * @param path 路径
     * @return 是否为平台功能模组配置档路径
     */
    public static boolean isPlatformModuleConfPath(String path) {
		// /srv/app/platform/module/sales/conf starts with the module folder plus separator and
		// ends with separator plus conf, so it is true; any depth in between also matches, such as
		// .../module/a/b/conf. The path must not be null.
		return path.startsWith(getPlatformModulePath() + File.separator) && path.endsWith(File.separator + CONFIG);
	}

    /**
     * 取得平台功能模组引用档路径
     * @param moduleName 功能模组名称
     * @return 平台功能模组引用档路径
     */
    public static String getPlatformModuleLibPath(String moduleName) {
        return getPlatformModulePath(moduleName) + File.separator + LIB;
    }

    /**
     * 取得平台功能模组语言档路径
     * @param moduleName 功能模组名称
     * @return 平台功能模组语言档路径
     */
    public static String getPlatformModuleLangPath(String moduleName) {
        return getPlatformModulePath(moduleName) + File.separator + LANG;
    }

	/**
	 * 取得应用配置档(Configuration Files) 所在路径
	 */
	public static String getApplicationConfPath() {
		return APPLICATION_CONF_PATH;
	}

	public static boolean isApplicationConfPath(String path) {
		// Same exact-match rule as isPlatformConfPath, applied to the application conf folder.
		return APPLICATION_CONF_PATH.equals(path);
	}

	/**
	 * 取得应用引用档(Library Files) 所在路径
	 */
	public static String getApplicationLibPath() {
		// DWApplicationClassLoader adds this folder and scans it for jar files.
		return APPLICATION_LIB_PATH;
	}

	/**
	 * 取得应用语系檔(Language Files) 所在路径
	 */
	public static String getApplicationLangPath() {
		return APPLICATION_LANG_PATH;
	}

	/**
	 * 取得应用模组(Module Files) 所在路径
	 */
	public static String getApplicationModulePath() {
		return APPLICATION_MODULE_PATH;
	}

	public static String getApplicationModulePath(String moduleName) {
		// In the example layout application modules nest under /srv/app/application/module, such
		// as /srv/app/application/module/sales.
		return getApplicationModulePath()+ File.separator + moduleName;
    }

	public static String getApplicationModuleConfPath(String moduleName) {
		return getApplicationModulePath(moduleName) + File.separator + CONFIG;
	}

	public static boolean isApplicationModuleConfPath(String path) {
		// Same prefix and suffix test as isPlatformModuleConfPath; in classpath mode both module
		// folders are "classpath:", so a path that passes one test passes the other.
		return path.startsWith(getApplicationModulePath() + File.separator) && path.endsWith(File.separator + CONFIG);
	}

	public static String getApplicationModuleLibPath(String moduleName) {
		return getApplicationModulePath(moduleName) + File.separator + LIB;
	}

	public static String getApplicationModuleLangPath(String moduleName) {
		return getApplicationModulePath(moduleName) + File.separator + LANG;
	}

	/**
	 * 取得行业配置档(Configuration Files) 所在路径
	 */
	public static String getIndustryConfPath() {
		return INDUSTRY_CONF_PATH;
	}

	/**
	 * 取得行业引用档(Library Files) 所在路径
	 */
	public static String getIndustryLibPath() {
		// DWApplicationClassLoader scans this folder for jar files and also adds the folder
		// itself.
		return INDUSTRY_LIB_PATH;
	}

	/**
	 * 取得行业语系档(Language Files)所在路径
	 */
	public static String getIndustryLangPath() {
		return INDUSTRY_LANG_PATH;
	}

	/**
	 * 取得行业模组(Module Files) 所在路径
	 */
	public static String getIndustryModulePath() {
		return INDUSTRY_MODULE_PATH;
	}

	public static String getIndustryModulePath(String moduleName) {
		// Module "sales" gives /srv/app/application/industry/module/sales in the example layout.
		return getIndustryModulePath() + File.separator + moduleName;
	}

	public static String getIndustryModuleConfPath(String moduleName) {
		return getIndustryModulePath(moduleName) + File.separator + CONFIG;
	}

	public static String getIndustryModuleLibPath(String moduleName) {
		return getIndustryModulePath(moduleName) + File.separator + LIB;
	}

	public static String getIndustryModuleLangPath(String moduleName) {
		return getIndustryModulePath(moduleName) + File.separator + LANG;
	}

	/**
	 * 取得客制配置档(Configuration Files) 所在路径
	 */
	public static String getCustomizationConfPath() {
		// Read once, together with the customization lib and lang paths, by
		// DWApplicationClassLoader's static initializer, where these entries head its search list.
		return CUSTOMIZATION_CONF_PATH;
	}

	/**
	 * 取得客制引用档(Library Files) 所在路径
	 */
	public static String getCustomizationLibPath() {
		return CUSTOMIZATION_LIB_PATH;
	}

	/**
	 * 取得客制语系档(Language Files) 所在路径
	 */
	public static String getCustomizationLangPath() {
		return CUSTOMIZATION_LANG_PATH;
	}

	/**
	 * 取得客制模组(Module Files) 所在路径
	 */
	public static String getCustomizationModulePath() {
		return CUSTOMIZATION_MODULE_PATH;
	}

	public static String getCustomizationModulePath(String moduleName) {
		// Module "sales" gives /srv/app/application/customization/module/sales; in classpath mode
		// it becomes "classpath:industry:customization:" + separator + "sales".
		return getCustomizationModulePath() + File.separator + moduleName;
	}

	public static String getCustomizationModuleConfPath(String moduleName) {
		return getCustomizationModulePath(moduleName) + File.separator + CONFIG;
	}

	public static String getCustomizationModuleLibPath(String moduleName) {
		return getCustomizationModulePath(moduleName) + File.separator + LIB;
	}

	public static String getCustomizationModuleLangPath(String moduleName) {
		// Like the other module helpers, this appends the subfolder to whatever the layer module
		// path currently holds, so the result follows the last loadPath or enableClassPathMode
		// call.
		return getCustomizationModulePath(moduleName) + File.separator + LANG;
	}
	
}
