/*
 * Declares the dashboard screen operations: single and list reads, create, update, delete,
 * default-screen handling, unit chain lookup and preset screens. Each operation takes and returns
 * untyped objects and may throw any exception.
 */
package com.drarenor.app.dashboard.service;

import com.drarenor.app.service.DWService;

public interface IScreenService extends DWService {
	Object get(Object params) throws Exception;

	Object getList() throws Exception;

	Object getDefault(Object params) throws Exception;

	Object post(Object params) throws Exception;

	Object putDefault(Object params) throws Exception;

	Object put(Object params) throws Exception;

	Object delete(Object params) throws Exception;

	/**
	 * Returns the units whose chain points at the given screen.
	 */
	Object getRelation(Object params) throws Exception;

	/**
	 * 设定预设画面
	 */
	Object postPreSet(Object params) throws Exception;

	/**
	 * 修改预设画面
	 */
	Object putPreSet(Object params) throws Exception;

	/**
	 * 查询预设画面
	 */
	Object getPreSet() throws Exception;

}
