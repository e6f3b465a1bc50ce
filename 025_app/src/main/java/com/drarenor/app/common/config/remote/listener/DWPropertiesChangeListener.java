/*
 * Callback that receives a DWPropertiesChangeEvent when a properties file changes.
 */
package com.drarenor.app.common.config.remote.listener;

/**
 * properties 配置档变更的监听器
 */
public interface DWPropertiesChangeListener {

	void onChange(DWPropertiesChangeEvent changeEvent);
}
