/*
 * Loads a platform properties file, preferring the conf folder on disk and falling back to a
 * same-named classpath resource, and locates the folder above the class root.
 */
package com.drarenor.app.module.utils;

import com.drarenor.app.common.DWPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务器(平台)配置档与类路径位置
 */
public final class DWResourceUtils {

	private static Log log = LogFactory.getLog(DWResourceUtils.class);

	private DWResourceUtils() {
	}

	/**
	 * 读取平台 conf 文件夹中的配置档(完整文件名, 例如 dw-server.properties); 不在该处时读取类路径上的同名资源.
	 *
	 * @return 都没有时回传空的 Properties
	 */
	public static Properties getProperties(String fileName) {
		Properties properties = new Properties();
		File file = new File(DWPathUtils.getPlatformConfPath(), fileName);
		// isFile is false for a missing path or a directory, so either case falls through to the
		// classpath.
		try (InputStream in = file.isFile() ? Files.newInputStream(file.toPath())
				: DWResourceUtils.class.getClassLoader().getResourceAsStream(fileName)) {
			// A null stream means no classpath resource either, leaving the returned Properties
			// empty.
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			log.error("read properties failed: " + fileName, e);
		}
		return properties;
	}

	/**
	 * 类根路径(例如 target/classes)的上层文件夹
	 */
	public static File getClassRootPathParentFolder() {
		try {
			// Turns the class root URL into a File and takes its parent.
			return new File(DWResourceUtils.class.getResource("/").toURI()).getParentFile();
		} catch (URISyntaxException e) {
			// Rethrows the checked exception unchecked so callers need no handler.
			throw new IllegalStateException(e);
		}
	}
}
