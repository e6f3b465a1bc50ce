/*
 * Enum choosing whether local or remote configuration takes precedence, with a lenient text
 * parser.
 */
package com.drarenor.app.common.config;

/**
 * 混合配置优先策略
 * 
 *
 */
public enum ConfigPolicy {

	LOCAL_FIRST("local"), REMOTE_FIRST("remote");

	private String text;

	private ConfigPolicy(String text){
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	public static ConfigPolicy fromString(String text) {
		text = text.toLowerCase();
		for (ConfigPolicy configPolicy : ConfigPolicy.values()) {
			// Substring match in declaration order: "Local-First" lowercases to contain "local"
			// and yields LOCAL_FIRST. Text matching neither yields null.
			if (text.contains(configPolicy.text)) {
				return configPolicy;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return (this.text + "_first").toUpperCase();
	}
}
