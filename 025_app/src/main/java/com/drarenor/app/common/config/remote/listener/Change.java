/*
 * Holds one changed value as immutable old and new text with its kind; DWConfigFileChangeEvent
 * extends it, and DWPropertiesChangeEvent keeps one per key.
 */
package com.drarenor.app.common.config.remote.listener;

/**
 * 一个配置项的变更: 旧值、新值与变更类型
 */
public class Change {

	private final String oldValue;
	private final String newValue;
	private final ChangeType changeType;

	/**
	 * Nothing is checked, so either value may be null as passed.
	 */
	public Change(String oldValue, String newValue, ChangeType changeType) {
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.changeType = changeType;
	}

	public String getOldValue() {
		return this.oldValue;
	}

	public String getNewValue() {
		return this.newValue;
	}

	public ChangeType getChangeType() {
		return this.changeType;
	}
}
