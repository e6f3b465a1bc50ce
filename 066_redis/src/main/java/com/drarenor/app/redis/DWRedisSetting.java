/*
 * Parses one comma-separated setting in the fixed order host, port, timeout, maxTotal, maxIdle,
 * maxWaitMillis. For example, "localhost,6379,2000,8,4,1000" gives port 6379, a 2000 ms timeout
 * and at most 8 connections.
 */
package com.drarenor.app.redis;

@Deprecated
public class DWRedisSetting {

	private String _redisName;

	private String _host;
	private int _port;
	private int _timeout;

	private int _maxTotal;
	private int _maxIdle;
	private int _maxWaitMillis;

	public DWRedisSetting(String redisName, String csvSetting) {
		_redisName = redisName;

		// Fields are not trimmed, so " 6379" fails to parse.
		String[] setting = csvSetting.split(",");

		_host = setting[0];
		// Fewer than six fields throws ArrayIndexOutOfBoundsException, and a non-numeric field
		// throws NumberFormatException.
		_port = Integer.valueOf(setting[1]);
		_timeout = Integer.valueOf(setting[2]);

		_maxTotal = Integer.valueOf(setting[3]);
		_maxIdle = Integer.valueOf(setting[4]);
		_maxWaitMillis = Integer.valueOf(setting[5]);
	}

	public String getRedisName() {
		return _redisName;
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	public int getTimeout() {
		return _timeout;
	}

	public int getMaxTotal() {
		return _maxTotal;
	}

	public int getMaxIdle() {
		return _maxIdle;
	}

	public int getMaxWaitMillis() {
		return _maxWaitMillis;
	}
}
