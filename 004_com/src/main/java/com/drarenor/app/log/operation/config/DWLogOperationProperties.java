/*
 * Holds the switches bound from settings under the dap.dwlog.operation prefix; all start off, and
 * logMaxInputLimit starts unset. DWLogOperationDataHelper reads ignoreInputLengthCheck and
 * logMaxInputLimit to decide how far serialized method input is cut.
 */
package com.drarenor.app.log.operation.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "dap.dwlog.operation")
public class DWLogOperationProperties {

	boolean enabled = false; // 預設為 false

	boolean logSqlEnabled = false;

	boolean logErrorEnabled = false;

	/**
	 * When true, input text is cut at logMaxInputLimit instead of the 1000-character default, or
	 * not cut at all if that limit is null; when false, logMaxInputLimit is not consulted.
	 */
	boolean ignoreInputLengthCheck = false;

	Integer logMaxInputLimit = null;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isLogSqlEnabled() {
		return logSqlEnabled;
	}

	public void setLogSqlEnabled(boolean logSqlEnabled) {
		this.logSqlEnabled = logSqlEnabled;
	}

	public boolean isLogErrorEnabled() {
		return logErrorEnabled;
	}

	public void setLogErrorEnabled(boolean logErrorEnabled) {
		this.logErrorEnabled = logErrorEnabled;
	}


	public Integer getLogMaxInputLimit() {
		return logMaxInputLimit;
	}

	public void setLogMaxInputLimit(Integer logMaxInputLimit) {
		this.logMaxInputLimit = logMaxInputLimit;
	}

	public boolean isIgnoreInputLengthCheck() {
		return ignoreInputLengthCheck;
	}

	public void setIgnoreInputLengthCheck(boolean ignoreInputLengthCheck) {
		this.ignoreInputLengthCheck = ignoreInputLengthCheck;
	}
}
