/*
 * Settings bean whose defaults are port 8085, 200 worker threads and one IO thread per processor.
 */
package com.drarenor.gateway.server;

/**
 * 内置 undertow 的设定: 端口与 IO/工作线程数
 */
public class DWUndertowProperties {

	private int port = 8085;
	/**
	 * At least two IO threads: a one-core machine gets 2, an eight-core machine 8.
	 */
	private int ioThreads = Math.max(Runtime.getRuntime().availableProcessors(), 2);
	private int workerThreads = 200;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(int ioThreads) {
		this.ioThreads = ioThreads;
	}

	public int getWorkerThreads() {
		return workerThreads;
	}

	public void setWorkerThreads(int workerThreads) {
		this.workerThreads = workerThreads;
	}
}
