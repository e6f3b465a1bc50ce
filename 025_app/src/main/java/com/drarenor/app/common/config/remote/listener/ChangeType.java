/*
 * Names the three kinds of change a Change reports.
 */
package com.drarenor.app.common.config.remote.listener;

/**
 * 配置变更的类型
 */
public enum ChangeType {
	CREATE, UPDATE, DELETE
}
