/*
 * Class loader for one service module, kept in a static registry keyed by module name or directory
 * layer, that tries the application class loader first, then its own URLs, then defers to
 * DWXClassLoader. Resources are first looked up in configFileURLs, and a "module#resource" name is
 * redirected to another registered module's loader. A ThreadLocal holds the current thread's
 * module name, and setCurrentModuleName also installs the matching loader as the thread's context
 * class loader. Class names registered as services let getModuleClassLoader find which module
 * serves a class.
 */
package com.drarenor.app.module;

import com.drarenor.app.common.DWXClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class DWModuleClassLoader extends DWXClassLoader {
	/** 其他模組的Resource Name的分隔字元  {ExtensionModuleName}#{ResourceName} */
	private static String otherModuleResourceNameSeparator = "#";

	private static final String KEY_DEFAULT = "default";
	private String moduleName;

	private List<String> services = new ArrayList<String>();
	private final ClassLoader applicationClassLoader;
	/**
	 * Shared by all loaders and threads; keys are module names from the deprecated add method or
	 * directory layers from the three-argument one, so lookups by plain module name search by
	 * prefix.
	 */
	private static Map<String, DWModuleClassLoader> moduleClassLoaders = new HashMap<>();
	/**
	 * Created lazily by setCurrentModuleName; until then getCurrentModuleName returns null on
	 * every thread.
	 */
	private static ThreadLocal<String> _moduleInfo;

	public static void setOtherModuleResourceNameSeparator(String separator) {
		otherModuleResourceNameSeparator = separator;
	}
	/**
	 * The name is stored for this thread only; if no registry key matches, the context class
	 * loader becomes null.
	 */
	public static void setCurrentModuleName(String moduleName) {
		if(_moduleInfo == null) {_moduleInfo = new ThreadLocal<>();}
		//設置模組名稱
		_moduleInfo.set(moduleName);
		//更換 ContextClassLoader
		DWModuleClassLoader moduleClassLoader = getModuleClassLoaderByModuleName(moduleName);
		Thread.currentThread().setContextClassLoader(moduleClassLoader);
	}
	/**
	 * 取得當前模組名稱
	 */
	public static String getCurrentModuleName() {
		if(_moduleInfo == null)
			return null;
		else return _moduleInfo.get();
	}
	public String getModuleName() {
		return moduleName;
	}

	public DWModuleClassLoader(ClassLoader parent) {
		this(new URL[0], parent);
	}
	public DWModuleClassLoader(URL[] classpath, ClassLoader parent) {
		super(classpath, parent);
		// The same loader is both the super parent and applicationClassLoader, so a class it can
		// see is taken from it before this loader's own URLs.
		this.applicationClassLoader = parent;
	}
	@Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        // Reuses a class this loader already defined instead of trying to define it again through
        // findClass.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
            //....若類別沒被模組自己的類別載入器(DWModuleClassLoader)載入過，應該到應用程式類別載入器(applicationClassLoader)去尋找
            if (this.applicationClassLoader != null)
            {
                try {
                    // A failure is swallowed so the search can go on to this loader's own URLs.
                    c = this.applicationClassLoader.loadClass(name);
                }catch (ClassNotFoundException ex) {}
            }
            if (c == null) {
                //....若在應用程式類別載入器找不到的話才在本身的ClassLoaderURLs去尋找，否則讓DWXClassLoader去ParentCL尋找
            	try {
            		c = findClass(name);
            	} catch (ClassNotFoundException ex){
           	    	//....最後還是要找Parent ClassLoader是否找得到類別，若都找不到則會丟出 ClassNotFoundException

                        // try parent
                        c = super.loadClass(name, resolve);
                }
            }
        }
        if (resolve) {
            resolveClass(c);
        }

        return c;
    }

	/**
	 * Example: with the default "#", "Sales#conf/app.xml" contains it and is routed to module
	 * "Sales".
	 */
	private static boolean containsSeparator(String resourceName) {
		return otherModuleResourceNameSeparator != null &&
				!otherModuleResourceNameSeparator.isEmpty() &&
				resourceName.contains(otherModuleResourceNameSeparator);
	}

	@Override
	public URL getResource(String name) {
		if(name != null) {
			// The name is lower-cased before the lookup, so configFileURLs entries must use
			// lower-case keys to match.
			if ( configFileURLs.containsKey(name.toLowerCase())){
				return configFileURLs.get(name.toLowerCase());
			}

			//如果是查找的名稱是其他模組的Resource，則透過指定的模組取得模組對應的類別載入器來取得Resource
			if (containsSeparator(name)) {
				// Quoting matches the separator literally; "Sales#conf/app.xml" gives module
				// "Sales" and resource "conf/app.xml", and text after a second separator is
				// dropped.
				String[] parts = name.split(Pattern.quote(otherModuleResourceNameSeparator));
				String moduleName = parts[0];
				String realResourceName = parts[1];

				// Prefix matching, so a root module name resolves to the deepest directory layer
				// registered under it.
				DWModuleClassLoader moduleClassLoader = getModuleClassLoaderByModuleName(moduleName);
				return moduleClassLoader == null ? null : moduleClassLoader.getResource(realResourceName);
			}
		}

		URL url = null;
		//從應用程式類別載入器尋找檔案
		if (this.applicationClassLoader != null)
			url = this.applicationClassLoader.getResource(name);

		//從模組自己的類別載入器尋找檔案
		if (url == null) {
			url = findResource(name);
			if (url == null)
			{
				// Last fallback, after the application loader and this loader's own URLs.
				url = super.getResource(name);
			}
		}
		return url;
	}

	@Override
    public Enumeration<URL> getResources(String name) throws IOException {
		// Only this index name skips the merge and uses the inherited lookup alone.
		if("XJAR-INF/INDEXES.IDX".equals(name)) {
			return super.getResources(name);
		}else {
			//合并应用程序、模組、父類別的同名资源
	        List<URL> urls = new ArrayList<>();
	
	        if (this.applicationClassLoader != null) {
	            urls.addAll(Collections.list(this.applicationClassLoader.getResources(name)));
	        }
	
	        // The merged order is application loader, this loader's own URLs, then the parent;
	        // URLs are not de-duplicated.
	        urls.addAll(Collections.list(this.findResources(name)));
	
	        ClassLoader parent = this.getParent();
	        if (parent != null) {
	            urls.addAll(Collections.list(parent.getResources(name)));
	        }
	
	        return Collections.enumeration(urls);
		}
    }

	@Override
	public InputStream getResourceAsStream(String name){

		if (name != null) {

			if ( configFileURLs.containsKey(name.toLowerCase())){

				try {
					URL url = configFileURLs.get(name.toLowerCase());
					// Only file: URLs can become a File; any exception is swallowed and the lookup
					// goes on to the separator check and the inherited stream lookup.
					File file = new File(url.toURI());
					InputStream inputStream = new FileInputStream(file);
					return inputStream;

				}catch (Exception ex){ }
			}

			//如果是查找的名稱是其他模組的Resource，則透過指定的模組取得模組對應的類別載入器來取得Resource
			if (containsSeparator(name)) {
				String[] parts = name.split(Pattern.quote(otherModuleResourceNameSeparator));
				String targetModuleName = parts[0];
				String realResourceName = parts[1];

				DWModuleClassLoader moduleClassLoader = getModuleClassLoaderByModuleName(targetModuleName);
				return moduleClassLoader == null ? null : moduleClassLoader.getResourceAsStream(realResourceName);
			}
		}

		// Unlike getResource, the application loader is not tried first here; the inherited lookup
		// decides.
		return super.getResourceAsStream(name);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("ParentLastURLCL\r\nURLs: ").append(Arrays.asList(getURLs())).append("\nParent CL: ").append(getParent()).append("\n").toString();
	}

	public void addServiceJarURL(URL url) {
		addURL(url);
	}

	public void addServiceInfo(String className) {
		// Keeps the list free of duplicates by a linear scan.
		if(!services.contains(className))
			services.add(className);
	}

	Map<String, URL> configFileURLs = new HashMap<>();

	@Deprecated
	public void addConfigFileURL(String fileName, URL url){
	}
	public boolean hasService(String className) {
		return services.contains(className);
	}
	public List<String> getServiceInfo() {
		return Collections.unmodifiableList(this.services);
	}

	@Deprecated
	public static void addModuleClassLoader(String moduleName, DWModuleClassLoader classLoader) {
		// The deprecated form stores the loader under its module name, not a directory layer.
		String realModuleName = (moduleName == null) ? KEY_DEFAULT : moduleName; // 無模組名稱時，會用預設模組DEFAULT保存
		classLoader.moduleName = realModuleName;
		moduleClassLoaders.put(realModuleName, classLoader);
	}

	public static void addModuleClassLoader(String moduleName, DWModuleClassLoader classLoader, DWModuleFileInfo fileInfo) {
		String realModuleName = (moduleName == null) ? KEY_DEFAULT : moduleName; // 無模組名稱時，會用預設模組DEFAULT保存

		classLoader.moduleName = realModuleName;

		String directoryLayer = fileInfo.getDirectoryLayer();

		// The registry key is the directory layer, while the loader's moduleName keeps the given
		// name or "default".
		moduleClassLoaders.put(directoryLayer, classLoader);
	}

	/**
	 * Reverse lookup by identity; returns the registry key, which may be a directory layer, or
	 * null if the loader is not registered.
	 */
	public static String getModuleName(ClassLoader classLoader) {
		String moduleName = null;
		for(Map.Entry<String, DWModuleClassLoader> entry : moduleClassLoaders.entrySet()) {
			if(entry.getValue() == classLoader) {
				moduleName = entry.getKey();
				break;
			}
		}
		return moduleName;
	}

	public static DWModuleClassLoader getModuleClassLoaderByModuleName(String moduleName) {

		String moduleKey = moduleName;

		// Starting at the name's own length means only longer keys replace it; otherwise moduleKey
		// stays the name itself for an exact lookup.
		int keyLength = StringUtils.length(moduleName);

		if (moduleClassLoaders != null) {

			for (Map.Entry<String, DWModuleClassLoader> entry : moduleClassLoaders.entrySet()) {
				String key = entry.getKey();

				//判斷DirectoryLayerKey 的根目錄模組名稱是否相同
				boolean isStartWithModuleName = StringUtils.equals(StringUtils.substringBefore(key, "\\"), moduleName);

				//取根目錄相同且長度最長的key
				if ( isStartWithModuleName && StringUtils.length(key) > keyLength){
					keyLength = StringUtils.length(key);
					moduleKey = key;
				}
			}
		}

		//最終為查找到完整的模組之Key (整體路徑相對名稱)
		//並根據模組之Key取出模組ClassLoader
		return moduleClassLoaders.get(moduleKey);
	}

	/**
	 * 根据完整的模块路径取DWModuleClassLoader
	 */
	public static DWModuleClassLoader getModuleClassLoaderByExactName(String moduleName) {
		return moduleClassLoaders.get(moduleName);
	}

	public static DWModuleClassLoader getModuleClassLoader(String className) {
		String moduleName = getCurrentModuleName();
		return getModuleClassLoader(moduleName, className);
	}

	public static DWModuleClassLoader getModuleClassLoader(String moduleName, String className) {
		if(moduleName != null) {
			// With a name, only an exact key is checked, with no prefix search, and the loader
			// must also have the class registered as a service.
			DWModuleClassLoader moduleClassLoader = moduleClassLoaders.get(moduleName);
			if(moduleClassLoader != null && moduleClassLoader.hasService(className)) {
				return moduleClassLoader;
			}
			else {
				return null;
			}
		}
		else {
			DWModuleClassLoader loader = null;
			// With no name, the first loader in HashMap iteration order that registered the class
			// wins, so if several did, which one is returned is not fixed.
			for(DWModuleClassLoader child : moduleClassLoaders.values()) {
				if(child.hasService(className)) {
					loader = child;
					break;
				}
			}
			return loader;
		}
	}

	public static void removeModuleClassLoader(String moduleName) {
		if (moduleName == null)	// 無模組名稱時以預設模組DEFAULT保存, 讀取時必需對上
			moduleName = KEY_DEFAULT;

		// Removal uses the given key directly, so a loader stored under a directory layer must be
		// removed by that layer.
		if (moduleClassLoaders.containsKey(moduleName)) {
			moduleClassLoaders.remove(moduleName);
		}
	}

	public static String getModuleParentFolderName(boolean isLocalModule) {
		return (isLocalModule) ? "LocalService" : "Service";
	}
}
