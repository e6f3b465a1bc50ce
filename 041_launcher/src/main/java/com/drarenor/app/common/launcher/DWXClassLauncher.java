/*
 * Starts a program through a DWXClassLoader. It copies each "key=value" startup argument into
 * system properties and marks the run with --xclass.launcher=true. It reads the main class name
 * from --xclass.mainclass and builds the loader from the launching loader's URLs or the class
 * path. It then invokes that class's static main with the same arguments.
 */
package com.drarenor.app.common.launcher;

import com.drarenor.app.common.DWXClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 类加密启动程序<br>
 * 1. 将该类作为Jar的启动类
 * 2. 添加XclassLauncher必设参数--xclass.mainclass=XXX
 *    --xclass.mainclass:程序的启动类名称<br>
 * 3. 添加其它必要参数和其它jar的启动类所需配置参数<br>
 */
public class DWXClassLauncher {
	private final DWXLauncher xLauncher;
	public static String XCLASS_MAINCLASS = "--xclass.mainclass=";
	public static String XCLASS_LAUNCHER_KEY = "--xclass.launcher";
	public static String XCLASS_LAUNCHER = XCLASS_LAUNCHER_KEY + "=true";

	public DWXClassLauncher(String... args) throws Exception {
		xLauncher = new DWXLauncher(args);
	}
	
	public static void main(String... args) throws Exception{
		DWXClassLauncher clzLauncher = new DWXClassLauncher(args);
		clzLauncher.launch(args);
	}

	/**
	 * The loop reads xLauncher.args rather than the args parameter, so the constructor's arguments
	 * decide the result.
	 */
	public void launch(String... args) throws Exception{
		String mainClassName = null;
		/*
		 * 将启动参数键值对写入Java属性键值对集
		 * */
		for(String arg:xLauncher.args){
			// The prefix is matched against the lowercased argument, but the name is cut from the
			// original, so its case is kept; if the option repeats, the last one wins.
			if(arg.toLowerCase().startsWith(XCLASS_MAINCLASS)){
				mainClassName = arg.substring(XCLASS_MAINCLASS.length());
			}
			setArgToSystemProperty(arg);
		}
		//标记当前由类加密启动程序启动
		setArgToSystemProperty(XCLASS_LAUNCHER);
		
		if(mainClassName == null){
			throw new Exception(XCLASS_MAINCLASS + " no defined!");
		}
		
		ClassLoader classLoader = this.getClass().getClassLoader();
		DWXClassLoader launcherClassLoader = null;
		// Uses the URLs of the launching loader when it is a URLClassLoader, otherwise the class path.
		URL[] urls;
		if (classLoader instanceof URLClassLoader) {
			urls = ((URLClassLoader)classLoader).getURLs();
		} else {
			String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
			urls = new URL[paths.length];
			for (int i = 0; i < paths.length; i++) {
				urls[i] = new File(paths[i]).toURI().toURL();
			}
		}
		// The launching loader's parent is used as parent, so these URLs are not first resolved by
		// the launching loader.
		launcherClassLoader = new DWXClassLoader(urls, classLoader.getParent(),xLauncher.xDecryptor,xLauncher.xEncryptor,xLauncher.xKey);
		Thread.currentThread().setContextClassLoader(launcherClassLoader);
		
		Class<?> mainClass = launcherClassLoader.loadClass(mainClassName);
		Method mainMethod = mainClass.getMethod("main", new Class[]{String[].class});
		// The static main takes a null receiver; the array is wrapped so it arrives as one
		// String[] argument.
		mainMethod.invoke(null,new Object[]{xLauncher.args});
	}

	/*
	 * 将启动参数的键值对写入Java属性键值对集
	 * */
	public void setArgToSystemProperty(String arg){
		// Only the first '=' splits, so "--a=b=c" sets "--a" to "b=c"; arguments without '=' are
		// skipped.
		int firstEqualIndex = arg.indexOf("=");
		if (firstEqualIndex != -1) {
			String prefix = arg.substring(0, firstEqualIndex);
			String postfix = arg.substring(firstEqualIndex + 1, arg.length());
			System.setProperty(prefix, postfix);
		}
	}
}
