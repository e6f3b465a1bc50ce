/*
 * Declares the contract a database dialect implements to turn the framework's query descriptions
 * into SQL info objects. Its inputs are query info, conditions, single fields, pageable count
 * requests, deletes, whole data sets and single data rows. Dialect subclasses such as the MySQL
 * and Oracle ones plug in their own paging clause beneath this contract.
 */
package com.drarenor.app.dao.dialect;

import com.drarenor.app.dao.DWDataRowSqlInfo;
import com.drarenor.app.dao.DWDataSetSqlInfo;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryField;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;

public interface DWSQLDialect {
	/**
	 * Builds SQL for a plain query description, with no explicit table name.
	 */
	DWSqlInfo parse(DWQueryInfo queryInfo);

	/**
	 * 當會產生不同的SQL語法時，於結構或是metadata內設置的fixedTableName為優先選項， 即若存在fixedTableName將會造成parameName與預期不同。
	 * 目前使用此方法的SQL，不存在fixedTableName所以不會使用到tableName
	 * 須小心，若未來使用到，會需要移除fixedTableName
	 * @param queryInfo
	 * @param tableName
	 * @return
	 */
	@Deprecated
	DWSqlInfo parse(DWQueryInfo queryInfo, String tableName);
	/**
	 * The count counterpart of parse for pageable queries. The next overload also takes a data set
	 * operation option.
	 */
	DWSqlInfo parseCount(DWPagableQueryInfo pageQueryInfo);
	DWSqlInfo parseCount(DWPagableQueryInfo pageQueryInfo, DWDataSetOperationOption dataSetOperationOption);

	/**
	 * 當會產生不同的SQL語法時，於結構或是metadata內設置的fixedTableName為優先選項， 即若存在fixedTableName將會造成parameName與預期不同。
	 * 目前使用此方法的SQL，不存在fixedTableName所以不會使用到tableName
	 * 須小心，若未來使用到，會需要移除fixedTableName
	 * @param pageQueryInfo
	 * @param tableName
	 * @return
	 */
	@Deprecated
	DWSqlInfo parseCount(DWPagableQueryInfo pageQueryInfo, String tableName);
    /**
	 * 當會產生不同的SQL語法時，於結構或是metadata內設置的fixedTableName為優先選項， 即若存在fixedTableName將會造成parameName與預期不同。
	 * 目前使用此方法的SQL，不存在fixedTableName所以不會使用到tableName
	 * 須小心，若未來使用到，會需要移除fixedTableName
	 * @param pageQueryInfo
	 * @param tableName
	 * @return
	 */
	@Deprecated
	DWSqlInfo parseCount(DWPagableQueryInfo pageQueryInfo, String tableName, DWDataSetOperationOption dataSetOperationOption);

    /**
     * Parses a bare condition, separate from any full query.
     */
    DWSqlInfo parse(DWQueryCondition condition);

	/**
	 * Combines a target table with a condition to produce delete SQL.
	 */
	DWSqlInfo parseDeleteSql(String tableName, DWQueryCondition condition);

    /**
     * Parses a single query field on its own.
     */
    DWSqlInfo parse(DWQueryField field);

	/**
	 * Produces data-set-level SQL info under the given operation option, as opposed to the per-row
	 * overload below.
	 */
	DWDataSetSqlInfo parse(DWDataSet dataSet, DWDataSetOperationOption option);

	/**
	 * Produces SQL info for one row under the same kind of operation option.
	 */
	DWDataRowSqlInfo parse(DWDataRow dataRow, DWDataSetOperationOption option);

	/**
	 * 當會產生不同的SQL語法時，於結構或是metadata內設置的fixedTableName為優先選項， 即若存在fixedTableName將會造成parameName與預期不同。
	 * 目前使用此方法的SQL，不存在fixedTableName所以不會使用到tableName
	 * 須小心，若未來使用到，會需要移除fixedTableName
	 * @param queryInfo
	 * @param tableName
	 * @return
	 */
	DWSqlInfo parse(DWQueryInfo queryInfo, String tableName, DWDataSetOperationOption option);
}
