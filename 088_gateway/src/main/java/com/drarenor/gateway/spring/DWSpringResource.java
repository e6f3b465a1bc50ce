/*
 * Presents an XML string held in memory as a Spring resource: getInputStream serves the stored
 * text as UTF-8 bytes, and getDescription reports the given name, since the classpath path passed
 * to the parent is empty.
 */
package com.drarenor.gateway.spring;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;

/**
 * 
 * Spring servlet/xml設定档案加载器。
 *
 */
public class DWSpringResource extends ClassPathResource {

	private String xmlName;
	private String xmlString;

	public DWSpringResource(String xmlName, String xmlString, ClassLoader classLoader) {
		// The classpath path is empty because content never comes from the classpath;
		// getInputStream is overridden.
		super("", classLoader);

		this.xmlName = xmlName;
		this.xmlString = xmlString;
	}

	@Override
	public InputStream getInputStream() throws IOException {

		// 如果xml内容无法取得，并不影响主要流程
		if (StringUtils.isBlank(this.xmlString)) {
			this.xmlString = "";
		}

		byte[] byteArray = this.xmlString.getBytes(StandardCharsets.UTF_8);

		// A new stream is built on every call, so the resource can be read more than once.
		InputStream inputStream = new ByteArrayInputStream(byteArray);

		return inputStream;
	}

	@Override
	public String getDescription() {

		StringBuilder builder = new StringBuilder();

		builder.append("resource [");
		builder.append(this.xmlName);
		builder.append(']');

		return builder.toString();
	}

}
