/*
 * Lists the config file extensions the readers accept, each with its lowercase text form.
 */
package com.drarenor.app.common.config;

/**
 * 配置档的扩展名(与配置中心支持的文件格式相同)
 */
public enum Extension {
	PROPERTIES("properties"), XML("xml"), JSON("json"), YML("yml"), YAML("yaml"), TXT("txt");

	private final String value;

	Extension(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * @param extension 扩展名, 不含点, 不分大小写
	 * @throws IllegalArgumentException 不支持的扩展名
	 */
	public static Extension fromString(String extension) {
		// The comparison ignores case, so "YML" and "yml" both give YML; yml and yaml remain
		// separate constants.
		for (Extension item : values()) {
			if (item.value.equalsIgnoreCase(extension)) {
				return item;
			}
		}
		throw new IllegalArgumentException("unsupported config file extension: " + extension);
	}
}
