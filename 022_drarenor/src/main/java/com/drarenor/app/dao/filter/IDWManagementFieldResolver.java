package com.drarenor.app.dao.filter;

import java.util.List;

/**
 * Interface Name: IDWManagementFieldResolver
 * Description: 管理栏位解析器
 *
 */
public interface IDWManagementFieldResolver {
	/**
	 * 产生新增时, 管理栏位的栏位名
	 * @return
	 */
	String[] getInsertFields();
	
	/**
	 * 产生修改时, 管理栏位的栏位名
	 * @return
	 */
	String[] getUpdateFields();
	
	/**
	 * 得到管理栏位的栏位值
	 * @param fieldName
	 * @return
	 */
	Object getFieldValue(String fieldName);
	
	/**
	 * 得到新增时管理栏位的栏位值
	 * @return
	 */
	List<Object> getInsertFieldValues();
	
	/**
	 * 得到修改时管理栏位的栏位值
	 * @return
	 */
	List<Object> getUpdateFieldValues();
}
