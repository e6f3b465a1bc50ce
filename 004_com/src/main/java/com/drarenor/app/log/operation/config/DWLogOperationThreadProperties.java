/*
 * Holds the sizes of the writer pool, with setters for binding; nothing here checks the values or
 * keeps them consistent with each other.
 */
package com.drarenor.app.log.operation.config;

/**
 * 操作日誌寫入執行緒池的設定, 由 dap.dwlog.operation.writer.thread.* 綁定; 未設定時使用預設值
 */
public class DWLogOperationThreadProperties {

	/**
	 * Defaults to 2 core threads, out of at most 5.
	 */
	private int corePoolSize = 2;

	/**
	 * A setter may put this below corePoolSize; this class does not reject it.
	 */
	private int maximumPoolSize = 5;

	/**
	 * 閒置執行緒的存活時間(毫秒)
	 */
	private long keepAliveTime = 60000L;

	/**
	 * A queue of 1000 by default; zero or negative values are not rejected here.
	 */
	private int workQueueSize = 1000;

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public int getWorkQueueSize() {
		return workQueueSize;
	}

	public void setWorkQueueSize(int workQueueSize) {
		this.workQueueSize = workQueueSize;
	}

	@Override
	public String toString() {
		// Prints all four settings, so the values actually bound can be checked in a log.
		return "DWLogOperationThreadProperties{corePoolSize=" + corePoolSize + ", maximumPoolSize=" + maximumPoolSize
				+ ", keepAliveTime=" + keepAliveTime + ", workQueueSize=" + workQueueSize + '}';
	}
}
