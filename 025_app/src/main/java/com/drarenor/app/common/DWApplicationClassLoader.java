/*
 * Builds one class loader over the conf, lib and lang folders of the customization, industry and
 * application layers, plus every .jar in each lib folder. The URL list is assembled once, in a
 * static initializer, from DWPathUtils paths. getInstance creates the shared loader lazily and
 * passes the loader found by getSystemOrLauncherClassLoader as both the parent and the system
 * field. Class lookups and most resource lookups ask that system loader before this loader's own
 * URLs. Names ending in "properties" are looked up in the own URLs first, so a layer configuration
 * file found there wins over a copy on the application class path.
 */
package com.drarenor.app.common;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 放置客制层、行业层和Application层的Jar包类装载器
 */
public class DWApplicationClassLoader extends DWXClassLoader {
	private static Log log = LogFactory.getLog(DWApplicationClassLoader.class);

	private static DWApplicationClassLoader dwApplicationClassLoader  = null;
	/**
	 * Shared URL list in the order customization, then industry, then application; getURL yields
	 * null for a path DWResourceUtils cannot resolve, and that null is added as it is.
	 */
	private static final List<URL> urls = new ArrayList<URL>();
	/**
	 * Keyed by lower-cased resource name and consulted before any other lookup in getResource and
	 * getResourceAsStream.
	 */
	private Map<String, URL> configFileURLs = new HashMap<String, URL>();
	/**
	 * The loader given as parent at construction; loadClass, getResource and getResources consult
	 * it before this loader's own URLs.
	 */
	private final ClassLoader system;

	static {
		// Paths are read here once, so a later DWPathUtils.enableClassPathMode or loadPath call
		// does not change this class's URL list.
		String customizationConfPath = DWPathUtils.getCustomizationConfPath();
		String customizationLibPath = DWPathUtils.getCustomizationLibPath();
		String customizationLangPath = DWPathUtils.getCustomizationLangPath();

		String industryConfPath = DWPathUtils.getIndustryConfPath();
		String industryLibPath = DWPathUtils.getIndustryLibPath();
		String industryLangPath = DWPathUtils.getIndustryLangPath();

		String applicationConfPath = DWPathUtils.getApplicationConfPath();
		String applicationLibPath = DWPathUtils.getApplicationLibPath();
		String applicationLangPath = DWPathUtils.getApplicationLangPath();

		urls.add(getURL(customizationConfPath));
		urls.add(getURL(customizationLibPath));
		urls.addAll(getJarURLs(customizationLibPath));
		urls.add(getURL(customizationLangPath));

		urls.add(getURL(industryConfPath));
		// In the industry layer the jar files are listed before the lib folder itself, the reverse
		// of the other two layers.
		urls.addAll(getJarURLs(industryLibPath));
		urls.add(getURL(industryLibPath));
		urls.add(getURL(industryLangPath));

		urls.add(getURL(applicationConfPath));
		urls.add(getURL(applicationLibPath));
		urls.addAll(getJarURLs(applicationLibPath));
		urls.add(getURL(applicationLangPath));
	}

	/**
	 * 取得指定路径下所有Jar包URL
	 * @param path 路径
	 * @return jar文件路径URL
	 */
	public static List<URL> getJarURLs(String path) {
		List<URL> result = new ArrayList<URL>();
		// listFiles returns null when the path is not a listable directory, which the check below
		// turns into an empty result; a jar whose URL cannot be built is logged and skipped.
		File pathFile = DWResourceUtils.getResource(path);

		FileFilter extensionFilter = getExtensionFilter("jar");
		File[] filtersFile = pathFile.listFiles(extensionFilter);
		if(filtersFile != null) {
			for(File file : filtersFile) {
				try {
					result.add(file.toURI().toURL());
				} catch (MalformedURLException e) {
					log.error("Path to URL is error, path=" + path);
				}
			}
		}

		return result;
	}

	/**
	 * 取得指定文件扩展名过滤器
	 * @param extensionName 扩展名
	 * @return 文件过滤器
	 */
	private static FileFilter getExtensionFilter(final String extensionName){
		// listFiles with a null filter accepts every entry, so a blank extension means no
		// filtering.
		if( (extensionName == null) || extensionName.isEmpty() ){
			return null;
		}

		return new FileFilter(){
			public boolean accept(File file){
				if(file.isDirectory()){
					return false;
				}

				// Matching ignores case: "Report.JAR" lower-cases to "report.jar", which ends with
				// ".jar" and is accepted, while a folder named "x.jar" is rejected above.
				return file.isFile() && file.getName().toLowerCase().endsWith("." + extensionName);

			}

		};
	}

	/**
	 * 获取指定路径的URL
	 * @param path 路径
	 * @return 路径URL, 取不到文件时为 null
	 */
	public static URL getURL(String path) {
		URL result = null;
		// Returns null both when the file cannot be resolved and when conversion to a URL fails;
		// only the latter is logged.
		File file = DWResourceUtils.getResource(path);

		try {
			if(file != null) {
				result = file.toURI().toURL();
			}
		} catch (MalformedURLException e) {
			log.error("Path to URL is error, path=" + path);
		}

		return result;
	}

	public static DWApplicationClassLoader getInstance() {
		// Created on the first call from the URL list as it stands then; entries added to urls
		// afterwards do not reach the existing instance.
		if( dwApplicationClassLoader == null ){
			ClassLoader parent  = getSystemOrLauncherClassLoader();
			URL[] urlsToArray = new URL[urls.size() ];
			urls.toArray( urlsToArray );

			dwApplicationClassLoader = new DWApplicationClassLoader(urlsToArray, parent);
		}

		return dwApplicationClassLoader;
	}

	public DWApplicationClassLoader(URL[] classpath, ClassLoader parent) {
		super(classpath, parent);
		system = parent;
	}

	/**
	 * Walks up from the system class loader until the next loader's parent is null and returns the
	 * loader just below that one. With system loader S whose parent P has a null parent, the first
	 * pass sets prev to S and current to P, P's parent is null, and S is returned; with a chain S,
	 * A, B, null the result is A.
	 */
	public static ClassLoader getSystemOrLauncherClassLoader() {
		/*
		 * A hack to fetch the Launcher$AppClassLoader
		 */
		ClassLoader currentThreadClassLoader = ClassLoader.getSystemClassLoader();

		/* And, if it doesn't have a parent
		 * it is the Launcher$ExtClassLoader
		 * so use the current one.
		 */
		ClassLoader prevClassLoader;
		do {
			prevClassLoader = currentThreadClassLoader;
		    currentThreadClassLoader = currentThreadClassLoader.getParent();
		}
		while (currentThreadClassLoader.getParent() != null);

		return prevClassLoader;
	}

	/**
	 * Delegation order: a class this loader already defined, then the system loader, then this
	 * loader's URLs through findClass, and last the superclass lookup, whose
	 * ClassNotFoundException reaches the caller when the class is found nowhere.
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {

		// attempt to load class from parent
		// If the parent is not going to load this class
		// Then we'll pass on its load attempt upwards
		Class<?> c = findLoadedClass(name);
		if( c == null ){
			if( system != null) {
				try {
					c = system.loadClass(name);
				} catch (ClassNotFoundException e) {
					// do nothing
				}
			}

			if( c == null){
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					c = super.loadClass(name, resolve);
				}
			}

		}

		// Resolution applies to whichever branch produced the class, including one already loaded.
		if (resolve) {
			resolveClass(c);
		}

		return c;
	}

	@Override
	public URL getResource(String name) {
		// 先尝试查询 Configuration Files 快取(配置类文件的路径)
		// ex. XXX.properties, XXX.xml
		if ( name != null && configFileURLs.containsKey( name.toLowerCase() ) ) {
			return configFileURLs.get( name.toLowerCase() );
		}

		URL url = null;
		// A plain suffix test on the name: "db.properties" takes this branch, while "db.xml" goes
		// to the system loader first.
		if ( name != null && name.endsWith( "properties" ) ) {	//配置类文件
			url = findResource(name);

			if( url == null ){
				url = super.getResource(name);
			}
		} else {
			if( system != null) {
				url = system.getResource(name);
			}

			if (url == null) {
				url = findResource(name);
				if( url == null ) {
					url = super.getResource(name);
				}
			}
		}

		return url;
	}

	/**
	 * 取得指定名称资源的URL列表
	 */
	@Override
	public Enumeration<URL> getResources(String name)
			throws IOException {
		String xJarIndexResourceName = "XJAR-INF/INDEXES.IDX";
		// This index resource is served only through the superclass, bypassing the merged list
		// below.
		if ( name.equals(xJarIndexResourceName) ) {
			return super.getResources(name);
		}

        List<URL> urlList = new ArrayList<URL>();

        // URLs are gathered in the order system loader, own URLs, then parent.
        if( system != null) {
            urlList.addAll(Collections.list(system.getResources(name)));
        }
        urlList.addAll(Collections.list(findResources(name))) ;

        // resources from parent
        ClassLoader parent = getParent();
        if (parent != null) {
            urlList.addAll(Collections.list(parent.getResources(name))) ;
        }
        return Collections.enumeration(urlList);
	}

	/**
	 * 读取指定名称的资源文件, 回传文件的InputStream
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		//檢查指定名稱是否存在於配置檔(Configuration Files)的快取中
		if ( name != null && configFileURLs.containsKey( name.toLowerCase() ) ) {
			// Any failure building the file stream, such as a URL that is not a file URL, falls
			// through to the superclass lookup.
			try {
				URL url = configFileURLs.get(name);
				File file = new File(url.toURI());
				return new FileInputStream(file);
			} catch (Exception e) {
				//do nothing.
			}
		}

	    return super.getResourceAsStream(name);
	}

    /**
     * Returns the loader that was passed as parent at construction of the shared instance. Static,
     * because since Java 9 ClassLoader has a static method of this name that an instance method
     * cannot override.
     */
    public static ClassLoader getPlatformClassLoader() {
        return getInstance().system;
    }

	/*
	 * Nice method to print out
	 * what this CL is configured with
	 */
	@Override
	public String toString() {
		// Output is a header line, then the URLs, the parent and the system loader, each on its
		// own line.
		StringBuilder sb = new StringBuilder( "ParentLastURLCL\r\n" );

		sb.append("URLs: ");
		sb.append(Arrays.asList(this.getURLs()));
		sb.append("\nParent CL: ");
		sb.append( super.getParent() );
		sb.append("\nSystem CL: ");
		sb.append(system);
		sb.append("\n");

		return sb.toString();
	}

}
