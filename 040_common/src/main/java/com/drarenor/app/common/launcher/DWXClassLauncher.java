/*
 * Starts an application through a class loader built with the cipher settings that DWXLauncher
 * parses from the arguments. launch finds the main class option and copies every key=value
 * argument into system properties. It then builds DWXClassLoader over the current class path,
 * makes it the thread context loader, and calls the target class's static main with the original
 * arguments.
 */
package com.drarenor.app.common.launcher;

import com.drarenor.app.common.DWXClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 启动器
 * <p>
 * 启动过程
 * <ol>
 * <li>启动器初始化，读取启动器初始化参数并初始化启动器，获取业务应用启动类</li>
 * <li>创建业务应用类加载器</li>
 * <li>加载业务应用类并执行应用启动方法</li>
 * </ol>
 */
public class DWXClassLauncher implements DWXClassLauncherConstants {

	/**
	 * Holds the raw arguments plus the decryptor, encryptor and key that are handed to the class
	 * loader.
	 */
	private final DWXLauncher xLauncher;

	public DWXClassLauncher(String... args) throws Exception {
		xLauncher = new DWXLauncher(args);
	}

	public static void main(String... args) throws Exception {
		DWXClassLauncher launcher = new DWXClassLauncher(args);
		launcher.launch(args);
	}

	public void launch(String... args) throws Exception {
		// 获取业务启动类
		String mainClassName = null;
		for (String arg : xLauncher.args) {
			// The prefix match ignores case, but the value is cut from the original text, so the
			// class name keeps its case; if the option repeats, the last one wins.
			if (arg.toLowerCase().startsWith(XCLASS_MAINCLASS)) {
				mainClassName = arg.substring(XCLASS_MAINCLASS.length());
			}
			// 将启动参数设置到系统属性中供启动类和记录启动参数。
			setArgToSystemProperty(arg);
		}
		// Stores property "--xclass.launcher" as "true", and does so before the missing-class
		// check throws.
		setArgToSystemProperty(XCLASS_LAUNCHER);
		if (mainClassName == null) {
			throw new Exception(XCLASS_MAINCLASS + " no defined!");
		}
		// 创建类加载器加载启动类并设置Thread Context ClassLoader为自定义类加载器
		ClassLoader classLoader = this.getClass().getClassLoader();
		DWXClassLoader launcherClassLoader = null;
		// Since Java 9 the application class loader is no URLClassLoader; its URLs are the entries
		// of java.class.path.
		URL[] urls = classLoader instanceof URLClassLoader ? ((URLClassLoader) classLoader).getURLs() : classPathURLs();
		// The parent is this loader's parent rather than the loader itself, so upward delegation
		// skips the application class loader.
		launcherClassLoader = new DWXClassLoader(urls, classLoader.getParent(), xLauncher.xDecryptor, xLauncher.xEncryptor, xLauncher.xKey);
		Thread.currentThread().setContextClassLoader(launcherClassLoader);
		// 加载并启动业务应用
		Class<?> mainClass = launcherClassLoader.loadClass(mainClassName);
		Method mainMethod = mainClass.getMethod("main", String[].class);
		// The array is wrapped so invoke passes it as main's single String[] argument instead of
		// spreading it; the target is null because main is static.
		mainMethod.invoke(null, new Object[] { xLauncher.args });
	}

	private static URL[] classPathURLs() throws MalformedURLException {
		// On Unix, "a.jar:lib/b.jar" gives two file URLs, each resolved against the working
		// directory.
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		return urls;
	}

	public void setArgToSystemProperty(String arg) {
		// Only the first "=" splits, so "a=b=c" sets "a" to "b=c"; an argument without "=" is
		// skipped.
		int firstEqualIndex = arg.indexOf("=");
		if (firstEqualIndex != -1) {
			String prefix = arg.substring(0, firstEqualIndex);
			String postfix = arg.substring(firstEqualIndex + 1, arg.length());
			System.setProperty(prefix, postfix);
		}
	}
}
