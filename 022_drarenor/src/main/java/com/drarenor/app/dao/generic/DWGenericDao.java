package com.drarenor.app.dao.generic;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryBeanResult;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.basic.DWBasicDao;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.List;

import org.apache.commons.dbutils.RowProcessor;

/**
 * DAO returning rows as beans of a given class.
 */
public interface DWGenericDao extends DWBasicDao {

	<T> List<T> select(Class<T> clazz, String statement, Object... params);

	<T> List<T> select(Class<T> clazz, RowProcessor rowProcessor, String statement, Object... params);

	<T> List<T> select(IDWSQLOptions options, Class<T> clazz, String statement, Object... params);

	<T> List<T> select(IDWSQLOptions options, Class<T> clazz, RowProcessor rowProcessor, String statement, Object... params);

	<T> List<T> select(Class<T> clazz, DWQueryInfo queryInfo);

	<T> List<T> select(Class<T> clazz, DWQueryInfo queryInfo, DWDataSetOperationOption option);

	<T> T selectOne(Class<T> clazz, DWQueryInfo queryInfo);

	<T> T selectOne(Class<T> clazz, DWQueryInfo queryInfo, DWDataSetOperationOption option);

	<T> DWPaginationQueryBeanResult<T> selectWithPage(Class<T> clazz, DWPagableQueryInfo pagableQueryInfo);

	<T> DWPaginationQueryBeanResult<T> selectWithPage(Class<T> clazz, DWPagableQueryInfo pagableQueryInfo, DWDataSetOperationOption option);
}
