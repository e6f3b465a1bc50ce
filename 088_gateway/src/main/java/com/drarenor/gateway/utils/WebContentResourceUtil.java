/*
 * Returns the "WebContent" classpath entry as a File, or null when it does not exist.
 */
package com.drarenor.gateway.utils;

import java.io.File;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class WebContentResourceUtil {

	/**
	 * webcontent
	 * @return
	 * @throws Exception
	 */
	public static File getWebContent() throws Exception {
		//java运行方式
		Resource resource = new ClassPathResource("WebContent");
		// getFile throws when the resource cannot be resolved to a file system file.
		File webContent = resource.getFile();
		
		//检查WebContent是否存在。
		if(!webContent.exists()) {
			return null;
		}
		
		return webContent;
	}
}
