/*
 * Runs a caller's SQL against a DWDao in chunks and hands each chunk of rows to a Consumer. The
 * chunked path first wraps the SQL in a count query. If the total fits within the limit, it
 * selects everything in one call; otherwise it appends a MySQL-style "limit ?,?" clause and loops
 * over offsets. The DWQueryInfo overloads turn a query description into SQL through one shared
 * static MySQL dialect and then take the same path. getPaginationList instead fetches one
 * requested page plus the total and wraps both in a pagination result. Since a limit clause is
 * appended, the caller's SQL must not carry its own.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.dialect.DWMySQLDialect;
import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description: 批量前处理
 */
public class BatchProcessUtils {


    /**
     * Commons Logging logger for the total count and for which branch the batch run takes.
     */
    private static Log log = LogFactory.getLog(BatchProcessUtils.class);

    /**
     * Shared by every call and set once in the static block to the MySQL dialect, which matches
     * the "limit offset, count" syntax appended to the SQL below.
     */
    private static DWSQLDialect dialect;

    static {
        dialect = new DWMySQLDialect();
    }

    /**
     * 默认每次返回的最多条目
     */
    private static final Integer default_limit = 1000;

    /**
     * Reads the first column of the first row whatever its alias, because the count wrapper in
     * batchDealPaginationData gives that column no name. The cast expects the count to come back
     * as a Long.
     */
    private static long getCount(DWDao dao, String sql, DWDataSetOperationOption option, Object... params) {
        List<Map<String, Object>> countResult = dao.select(option, sql, params);
        return (Long) countResult.get(0).values().iterator().next();
    }

    /**
     * 批量查询，使用默认的最大分页 {@link BatchProcessUtils#default_limit}
     * @param dao
     * @param sql sql
     * @param option
     * @param consumer 处理方法
     * @param params sql参数，不支持分页参数
     */
    public static void batchDealPaginationData(DWDao dao, String sql, DWDataSetOperationOption option, Consumer<List<Map<String,Object>>> consumer, Object... params) {
        // Delegates with default_limit, so each consumer call gets at most 1000 rows.
        batchDealPaginationData(dao, sql, option, default_limit,consumer, params);
    }

    /**
     * 批量查询
     * @param dao
     * @param sql 查询sql，不支持分页参数
     * @param option
     * @param limit 最大数量
     * @param consumer 处理方法
     * @param params sql参数
     */
    public static void batchDealPaginationData(DWDao dao, String sql, DWDataSetOperationOption option, Integer limit, Consumer<List<Map<String,Object>>> consumer, Object... params) {
        // 获取数量
        final String countSql = String.format("select count(1) from (%s) countTable", sql);
        // The count query reuses the original params unchanged, because the wrapper adds no
        // placeholders of its own.
        long count = getCount(dao, countSql, option, params);
        log.info(String.format("batchDealPaginationData -> sql = [%s] totalCount = [%s]条", sql, count));
        // With an empty result the consumer is not called at all.
        if (count == 0) {
            return;
        }
        // 数量小于最大数量，不需要分页处理
        if (count <= limit) {
            log.info("不需要分页处理");
            // A single select with the unmodified SQL, so the consumer runs exactly once with
            // every row.
            List<Map<String, Object>> datas = dao.select(option, sql, params);
            consumer.accept(datas);
        } else {
            log.info("需要进行分页处理");
            // 追加分页参数
            sql = sql + " limit ?,?";
            // 数量大于最大数量
            for (int i = 0; i < count; i+= limit) {
                // Params are copied into a fresh list on each pass so that the offset and size
                // appended here do not pile up across iterations; they fill the two placeholders
                // of the appended limit clause. Example: count 2500 and limit 1000 give offsets 0,
                // 1000 and 2000, three selects in all, with the last returning 500 rows.
                List<Object> paramsList = new ArrayList<>(Arrays.asList(params));
                paramsList.add(i);
                paramsList.add(limit);
                List<Map<String, Object>> datas = dao.select(option, sql, paramsList.toArray());
                // 处理
                consumer.accept(datas);
            }
        }
    }


    /**
     * Delegates with the default limit; in these DWQueryInfo overloads the limit comes last, after
     * the consumer, unlike the SQL-string overloads.
     */
    public static void batchDealPaginationData(DWDao dao, DWQueryInfo queryInfo, DWDataSetOperationOption option, Consumer<List<Map<String,Object>>> consumer) {
        batchDealPaginationData(dao, queryInfo, option, consumer, default_limit);
    }

    /**
     * 简单的查询使用
     * @param dao
     * @param queryInfo 仅代表简单的单表查询
     * @param option
     * @param consumer
     */
    public static void batchDealPaginationData(DWDao dao, DWQueryInfo queryInfo, DWDataSetOperationOption option, Consumer<List<Map<String,Object>>> consumer, Integer limit) {
        // The dialect renders queryInfo to SQL, and its parameter list becomes the positional
        // params of the chunked run.
        final DWSqlInfo sqlInfo = dialect.parse(option, queryInfo, null);
        batchDealPaginationData(dao, sqlInfo.getSql(), option, limit, consumer, sqlInfo.getParametersAsList().toArray());
    }


    /**
     * 自定义查询分页数据
     * @param dao
     * @param sql
     * @param option
     * @param pageNumber
     * @param pageSize
     * @param params
     * @return
     */
    public static DWPaginationListMapServiceResult getPaginationList(DWDao dao, String sql, DWDataSetOperationOption option, int pageNumber, int pageSize, Consumer<List<Map<String, Object>>> consumer, Object... params) {
        // Turns the 1-based page number into a row offset: page 3 with size 20 gives startIndex
        // 40.
        int startIndex = pageSize * (pageNumber - 1);
        // 获取总数
        String countSQLFormat = "select count(1) as totalCount from (%s) as cnt";
        // The count column is aliased totalCount so the next line can read it by name.
        List<Map<String, Object>> countResult = dao.select(option, String.format(countSQLFormat, sql), params);
        long totalCount = (long) countResult.get(0).get("totalCount");

        // 查询分页数据
        String pageableSQL = sql + " limit ?, ?";
        // Copies the caller's params and appends offset and page size for the two placeholders of
        // the appended limit clause.
        List<Object> paramsList = new ArrayList<>(Arrays.asList(params));
        paramsList.add(startIndex);
        paramsList.add(pageSize);

        List<Map<String, Object>> result = dao.select(option, pageableSQL, paramsList.toArray());
        // The consumer is optional. It gets the same list that is stored in the result, so any
        // change it makes to the rows shows up in the returned data.
        if (consumer != null) {
            consumer.accept(result);
        }

        // 封装
        DWPaginationListMapServiceResult paginationListMapServiceResult = new DWPaginationListMapServiceResult(pageSize, totalCount);
        // The result holds the page size and the total count; the page number is not passed in.
        paginationListMapServiceResult.setData(result);
        return paginationListMapServiceResult;
    }


}
