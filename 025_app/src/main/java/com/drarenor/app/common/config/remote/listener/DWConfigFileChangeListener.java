/*
 * Callback that receives a DWConfigFileChangeEvent when a config file changes.
 */
package com.drarenor.app.common.config.remote.listener;

/**
 * 配置档(xml、json 等)变更的监听器
 */
public interface DWConfigFileChangeListener {

	void onChange(DWConfigFileChangeEvent changeEvent);
}
