package com.drarenor.app.dao.generic;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryBeanResult;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.basic.DWBasicDaoImpl;
import com.drarenor.app.dao.basic.DWDataSetOperationOptionBuilder;
import com.drarenor.app.dao.processor.DWBeanProcessor;
import com.drarenor.app.dao.processor.DWGenerousBeanProcessor;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * 泛型的Dao
 */
public class DWGenericDaoImpl extends DWBasicDaoImpl implements DWGenericDao {

    /**
     * Determine whether open the map underline to camel.
     */
    private boolean mapUnderscoreToCamelCase = true;

    /**
     * 建構式
     *
     * @param queryRunner
     */
    public DWGenericDaoImpl(QueryRunner queryRunner) {
        // Rows map to beans with underscore-to-camel-case matching by default; see
        // setMapUnderscoreToCamelCase.
        super(queryRunner);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回bean集合資料。
     *
     * @param clazz     - bean的class
     * @param statement - 已經加上sql restrict的語句
     * @param params    - sql options與values作為變數傳入，值為null表示沒有values。
     * @return 符合的資料集
     */
    public <T> List<T> select(Class<T> clazz, String statement, Object... params) {

        // A fresh row processor is built per call, so toggling the mapping flag takes effect on
        // the next query.
        RowProcessor rowProcessor = getRowProcessor();

        return this.select(clazz, rowProcessor, statement, params);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回bean集合資料。
     *
     * @param clazz        - bean的class
     * @param rowProcessor - 行處理器
     * @param statement    - 已經加上sql restrict的語句
     * @param params       - sql values作為變數傳入，值為null表示沒有values。
     * @return
     */
    public <T> List<T> select(Class<T> clazz, RowProcessor rowProcessor, String statement, Object... params) {
        return this.select(null, clazz, rowProcessor, statement, params);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回bean集合資料。
     *
     * @param clazz     - bean的class
     * @param statement - 已經加上sql restrict的語句
     * @param params    - sql values作為變數傳入，值為null表示沒有values。
     * @return 符合的資料集
     */
    public <T> List<T> select(IDWSQLOptions options, Class<T> clazz, String statement, Object... params) {
        RowProcessor rowProcessor = getRowProcessor();
        return this.select(options, clazz, rowProcessor, statement, params);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回bean集合資料。
     *
     * @param clazz        - bean的class
     * @param rowProcessor - 行處理器
     * @param statement    - 已經加上sql restrict的語句
     * @param params       - sql values作為變數傳入，值為null表示沒有values。
     * @return
     */
    public <T> List<T> select(IDWSQLOptions options, Class<T> clazz, RowProcessor rowProcessor, String statement, Object... params) {
        // Management fields such as record_version and data_owner are disabled even on
        // caller-supplied options before parsing.
        if (options == null) {
            options = DWDataSetOperationOptionBuilder.createDefaultOption();
        }
        //Disabled all the management fields.Ex:record_version,data_owner
        options = DWDataSetOperationOptionBuilder.disabledManagementFields(options);
        //filter the management fields.Ex:record_version,data_owner.
        DWSqlInfo sqlInfo = this.getDialect().parse(options, statement, params);
        BeanListHandler<T> beanListHandler = new BeanListHandler<T>(clazz, rowProcessor);
        return this.innerQuery(sqlInfo, beanListHandler, options);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回bean集合資料。
     *
     * @param clazz     - bean的class
     * @param queryInfo - 自行組合sql與value的語句
     * @return 符合的資料集
     */
    public <T> List<T> select(Class<T> clazz, DWQueryInfo queryInfo) {
        return select(clazz, queryInfo, null);
    }

    /**
     * Unlike the statement-based select, this path keeps the option as given and does not disable
     * management fields.
     */
    public <T> List<T> select(Class<T> clazz, DWQueryInfo queryInfo, DWDataSetOperationOption option) {
        BeanListHandler<T> beanListHandler = new BeanListHandler<>(clazz, this.getRowProcessor());
        return this.select(queryInfo, null, option, beanListHandler);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回指定的結果。
     *
     * @param queryInfo         - sql與value的語句
     * @param sql               - 自訂sql, 不為null時直接使用此語句進行查詢
     * @param resultSetHandler- 結果處理器
     * @return 指定的結果
     */
    @SuppressWarnings("unchecked")
    protected <T> T select(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option, ResultSetHandler<T> resultSetHandler) {
        // A null option is replaced by the default so the dialect and query always receive a
        // non-null option.
        if (option == null) {
            option = DWDataSetOperationOptionBuilder.createDefaultOption();
        }
        DWSqlInfo sqlInfo = this.getDialect().parse(option, queryInfo, sql);
        // 執行查詢
        return innerQuery(sqlInfo, resultSetHandler, option);
    }

    /**
     * 依據sql restrict與values，查詢單筆資料，並傳回bean集合資料。
     *
     * @param clazz     - bean的class
     * @param queryInfo - 自行組合sql與value的語句
     * @return 符合的資料集
     */
    public <T> T selectOne(Class<T> clazz, DWQueryInfo queryInfo) {
        return this.selectOne(clazz, queryInfo, null);
    }

    /**
     * 依據sql restrict與values，查詢單筆資料，並傳回bean集合資料。
     *
     * @param clazz     - bean的class
     * @param queryInfo - 自行組合sql與value的語句
     * @return 符合的資料集
     */
    public <T> T selectOne(Class<T> clazz, DWQueryInfo queryInfo, DWDataSetOperationOption option) {
        // Returns null on zero rows and throws error "13015" on more than one; the whole list is
        // still fetched first.
        List<T> result = this.select(clazz, queryInfo, option);
        if (result.size() > 1) {
            throw new DWDataException("13015", "There are more than one row in result list!");

        } else if (result.size() == 0) {
            return null;

        } else {
            return result.get(0);
        }
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回分頁bean集合資料。
     *
     * @param clazz         - bean的class
     * @param pageableQueryInfo - 自行組合sql與value的語句
     * @return 符合的資料集
     */
    @SuppressWarnings("unchecked")
    public <T> DWPaginationQueryBeanResult<T> selectWithPage(Class<T> clazz, DWPagableQueryInfo pageableQueryInfo) {
        return selectWithPage(clazz, pageableQueryInfo, null);
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回分頁bean集合資料。
     *
     * @param clazz         - bean的class
     * @param pageableQueryInfo - 自行組合sql與value的語句
     * @return 符合的資料集
     */
    @SuppressWarnings("unchecked")
    public <T> DWPaginationQueryBeanResult<T> selectWithPage(Class<T> clazz, DWPagableQueryInfo pageableQueryInfo, DWDataSetOperationOption option) {
        // Two queries run: a count over the full result, then the page itself; data may change
        // between them.
        if (option == null) {
            option = DWDataSetOperationOptionBuilder.createDefaultOption();
        }
        // 查詢全部筆數
        int totalCount = this.selectTotalCount(pageableQueryInfo, null, option);
        // 查詢分頁資料
        BeanListHandler<T> beanListHandler = new BeanListHandler<T>(clazz, getRowProcessor());
        List<T> data = this.selectWithPage(pageableQueryInfo, null, option, beanListHandler);
        // 封裝結果
        DWPaginationQueryBeanResult result = new DWPaginationQueryBeanResult(pageableQueryInfo.getPageSize(), totalCount);
        result.setCurrentPage(pageableQueryInfo.getPageNumber(), data);
        return result;
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回該資料筆數。
     *
     * @param queryInfo - sql與value的語句
     * @param sql       - 自訂sql, 不為null時直接使用此語句進行查詢
     * @return 全部資料的筆數
     */
    protected int selectTotalCount(DWPagableQueryInfo queryInfo, String sql, DWDataSetOperationOption option) {
        // Stays 0 only if the count query returns null or a null first row.
        int totalCount = 0;

        List<Map<String, Object>> countResult = new ArrayList<>();

        DWSqlInfo countSqlInfo = this.getDialect().parseCount(option, queryInfo, sql);

        // 執行查詢
        countResult = innerQuery(countSqlInfo, new MapListHandler(), option);
        // 解析查詢出來的資料筆數
        if (null != countResult && null != countResult.get(0)) {
            Map<String, Object> countRow = countResult.get(0);
            // 取出第一個元素
            Map.Entry<String, Object> countCell = countRow.entrySet().iterator().next();
            // Takes the first column of the first row, whatever its name; e.g. a Long 42 becomes
            // 42 via toString, while values beyond int range throw NumberFormatException.
            totalCount = Integer.parseInt(countCell.getValue().toString());
        }

        return totalCount;
    }

    /**
     * 依據sql restrict與values，查詢資料，並傳回指定的分頁結果。
     *
     * @param queryInfo         - sql與value的語句
     * @param sql               - 自訂sql, 不為null時直接使用此語句進行查詢
     * @param resultSetHandler- 結果處理器
     * @return 指定的結果
     */
    @SuppressWarnings("unchecked")
    protected <T> T selectWithPage(DWPagableQueryInfo queryInfo, String sql, DWDataSetOperationOption option, ResultSetHandler<T> resultSetHandler) {
        // Option is passed through as given; the public caller has already replaced null with the
        // default.
        DWSqlInfo sqlInfo = this.getDialect().parse(option, queryInfo, sql);
        // 執行查詢
        return innerQuery(sqlInfo, resultSetHandler, option);
    }

    /**
     * Set the status of mapUnderScoreToCamelCase.
     *
     * @param mapUnderscoreToCamelCase
     */
    public void setMapUnderscoreToCamelCase(boolean mapUnderscoreToCamelCase) {
        this.mapUnderscoreToCamelCase = mapUnderscoreToCamelCase;
    }

    private RowProcessor getRowProcessor() {
        // The generous processor matches columns like user_name to a userName property; the plain
        // processor uses the base mapping.
        if (mapUnderscoreToCamelCase) {
            return new BasicRowProcessor(new DWGenerousBeanProcessor());
        } else {
            return new BasicRowProcessor(new DWBeanProcessor());
        }
    }
}
