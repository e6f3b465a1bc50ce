package com.drarenor.app.redis.service;

/**
 * 提供底层操作对象
 * 
 * @param <O>
 */
public interface BasicOperation<O> {

	/**
	 * Exposes the underlying client so callers can run commands this interface does not wrap.
	 */
	O getOperator();
}
