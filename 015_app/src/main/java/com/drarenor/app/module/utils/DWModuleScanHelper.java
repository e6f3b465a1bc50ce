/*
 * Finds module folders under the platform and application paths and passes each one to the
 * subclass's scanModule. The results come back keyed by module name, in the order the folders were
 * found. Subclasses decide what to collect. The static helpers list a module's jars, build and
 * register one class loader per module name, and load each top-level class of a jar or class
 * folder for a callback. Loaders are kept in DWModuleClassLoader's registry by name, so the first
 * scan of a module fixes the URLs its loader uses for every later scan.
 */
package com.drarenor.app.module.utils;

import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.service.DWService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 模块扫描的基类. 每个模块是模块路径(平台层, 以及应用、行业、客制层)下的一个文件夹:
 * {@code <模块>/lib/*.jar} 为模块的类, {@code <模块>/conf} 为模块的配置档. 同名模块以后面的层(客制层)为准.
 * 每个模块由自己的 DWModuleClassLoader 载入.
 *
 * @param <T> 每个模块收集的结果项目
 */
public abstract class DWModuleScanHelper<T> {

	private static Log log = LogFactory.getLog(DWModuleScanHelper.class);

	private static final String LIB = "lib";
	private static final String CONF = "conf";

	protected final List<String> platformModulePaths;
	protected final List<String> applicationModulePaths;

	/**
	 * Reads both path lists from DWModuleSpringUtils once, when the helper is constructed.
	 */
	protected DWModuleScanHelper() {
		this(DWModuleSpringUtils.getPlatformModulePaths(), DWModuleSpringUtils.getApplicationModulePaths());
	}

	protected DWModuleScanHelper(List<String> platformModulePaths, List<String> applicationModulePaths) {
		this.platformModulePaths = platformModulePaths;
		this.applicationModulePaths = applicationModulePaths;
	}

	/**
	 * 扫描所有模块
	 */
	public Map<String, List<T>> scan() {
		Map<String, List<T>> result = new LinkedHashMap<>();
		// A module whose scan finds nothing still gets an entry, with an empty list.
		this.getModuleFolders().forEach((moduleName, folder) -> result.put(moduleName, this.scanModule(moduleName, folder)));
		return result;
	}

	/**
	 * 只扫描指定模块
	 */
	public Map<String, List<T>> scan(String moduleName) {
		Map<String, List<T>> result = new LinkedHashMap<>();
		// Builds the whole folder map to pick one entry from it; an unknown name gives an empty
		// map, not an exception.
		File folder = this.getModuleFolders().get(moduleName);
		if (folder != null) {
			result.put(moduleName, this.scanModule(moduleName, folder));
		}
		return result;
	}

	protected abstract List<T> scanModule(String moduleName, File moduleFolder);

	/**
	 * 模块名称(文件夹名称) -> 模块文件夹, 依平台层、应用层、行业层、客制层的顺序, 后者覆盖前者
	 */
	protected Map<String, File> getModuleFolders() {
		Map<String, File> folders = new LinkedHashMap<>();
		// Platform paths come first, then application paths, so a later folder replaces an earlier
		// one of the same name. For example, platform/a followed by custom/a leaves custom/a, but
		// the key stays where a was first seen, since a LinkedHashMap keeps its insertion order
		// when a key is put again.
		List<String> paths = new ArrayList<>(this.platformModulePaths);
		paths.addAll(this.applicationModulePaths);
		for (String path : paths) {
			// listFiles returns null for a missing path or one that is not a directory, and such a
			// path is skipped.
			File[] moduleFolders = new File(path).listFiles(File::isDirectory);
			if (moduleFolders != null) {
				for (File moduleFolder : moduleFolders) {
					folders.put(moduleFolder.getName(), moduleFolder);
				}
			}
		}
		return folders;
	}

	protected static File getConfFolder(File moduleFolder) {
		return new File(moduleFolder, CONF);
	}

	/**
	 * 取得(必要时建立并登记)模块的类装载器: 模块的 jar 包与 conf 文件夹
	 */
	protected static synchronized DWModuleClassLoader getModuleClassLoader(String moduleName, File moduleFolder) {
		// Synchronized so that two scans of one module cannot both create and register a loader.
		// An already registered loader is returned as it is, even when it was built from another
		// folder.
		DWModuleClassLoader classLoader = DWModuleClassLoader.getModuleClassLoaderByExactName(moduleName);
		if (classLoader == null) {
			List<URL> urls = new ArrayList<>();
			try {
				// The conf folder is added ahead of the jars, so it comes first among the loader's
				// URLs.
				urls.add(getConfFolder(moduleFolder).toURI().toURL());
				for (File jar : getJars(moduleFolder)) {
					urls.add(jar.toURI().toURL());
				}
			} catch (MalformedURLException e) {
				log.error("Module " + moduleName + " path to URL failed", e);
			}
			classLoader = new DWModuleClassLoader(urls.toArray(new URL[0]), DWApplicationClassLoader.getInstance());
			DWModuleClassLoader.addModuleClassLoader(moduleName, classLoader);
		}
		return classLoader;
	}

	protected static List<File> getJars(File moduleFolder) {
		// The suffix test ignores case, so x.JAR counts too; a missing lib folder gives an empty
		// list.
		File[] jars = new File(moduleFolder, LIB).listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".jar"));
		List<File> result = new ArrayList<>();
		if (jars != null) {
			Collections.addAll(result, jars);
		}
		return result;
	}

	/**
	 * 以模块的类装载器载入模块 jar 包中的每个顶层类
	 */
	protected static void forEachModuleClass(String moduleName, File moduleFolder, Consumer<Class<?>> consumer) {
		DWModuleClassLoader classLoader = getModuleClassLoader(moduleName, moduleFolder);
		for (File jar : getJars(moduleFolder)) {
			forEachClass(jar, classLoader, consumer);
		}
	}

	/**
	 * 载入一个 jar 包或类文件夹中的每个顶层类; 载入失败的类略过
	 */
	public static void forEachClass(File location, ClassLoader classLoader, Consumer<Class<?>> consumer) {
		List<String> classNames = new ArrayList<>();
		if (location.isDirectory()) {
			Path root = location.toPath();
			try (Stream<Path> files = Files.walk(root)) {
				// Relative paths with '/' separators give folder entries the same form as jar
				// entries, such as com/x/A.class.
				files.map(file -> root.relativize(file).toString().replace(File.separatorChar, '/'))
						.filter(DWModuleScanHelper::isTopLevelClass).forEach(classNames::add);
			} catch (IOException e) {
				log.error("Scan folder failed: " + location, e);
			}
		} else {
			try (JarFile jarFile = new JarFile(location)) {
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					String entryName = entries.nextElement().getName();
					if (isTopLevelClass(entryName)) {
						classNames.add(entryName);
					}
				}
			} catch (IOException e) {
				log.error("Scan jar failed: " + location, e);
			}
		}
		for (String className : classNames) {
			// Drops the .class suffix and turns slashes into dots, so com/x/A.class becomes
			// com.x.A.
			String name = className.substring(0, className.length() - ".class".length()).replace('/', '.');
			try {
				// Passing false loads the class without running its static initializers. Catching
				// Throwable means linkage errors, such as a missing dependency, also just skip
				// that class.
				consumer.accept(Class.forName(name, false, classLoader));
			} catch (Throwable e) {
				log.debug("Load class failed: " + name + ", " + e);
			}
		}
	}

	private static boolean isTopLevelClass(String entryName) {
		// Names with a $ are treated as nested or anonymous classes and skipped, along with
		// module-info.class.
		return entryName.endsWith(".class") && !entryName.contains("$") && !entryName.endsWith("module-info.class");
	}

	/**
	 * 服务接口: 直接继承 DWService 的接口
	 */
	public static boolean isServiceInterface(Class<?> type) {
		// Only direct superinterfaces count, so an interface that extends a subinterface of
		// DWService is not matched.
		if (!type.isInterface()) {
			return false;
		}
		for (Class<?> parent : type.getInterfaces()) {
			if (parent == DWService.class) {
				return true;
			}
		}
		return false;
	}
}
