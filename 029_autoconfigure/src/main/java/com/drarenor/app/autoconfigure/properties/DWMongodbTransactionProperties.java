/*
 * Holds one flag that turns transactions on for this connection pool; it stays false until it is
 * set.
 */
package com.drarenor.app.autoconfigure.properties;

/**
 * 事务设定: 启用时登记该连接池的 MongoTransactionManager 与 TransactionTemplate
 */
public class DWMongodbTransactionProperties {

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
