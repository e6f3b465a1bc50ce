/*
 * Three boolean switches for operation logging: an overall switch, one for storing SQL statements
 * and one for storing errors. All are false until set, and toString prints them.
 */
package com.drarenor.app.log.operation.config;

public class DWLogOperationProperties {
    /**
     * 总开关
     */
    private boolean enabled = false;

    /**
     * 是否落库SQL语句
     */
    private boolean logSqlEnabled = false;

    /**
     * 是否落库报错异常
     */
    private boolean logErrorEnabled = false;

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

    @Override
    public String toString() {
        // With defaults this renders "enabled=false, logSqlEnabled=false, logErrorEnabled=false"
        // after the prefix.
        return String.format("[DWLogOperationProperties] enabled=%b, logSqlEnabled=%b, logErrorEnabled=%b",enabled,logSqlEnabled,logErrorEnabled);
    }
}
