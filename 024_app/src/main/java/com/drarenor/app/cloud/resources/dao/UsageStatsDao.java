package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.statistics.UsageStatsWriter;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.dao.DWSqlInfo;

import java.util.List;
import java.util.Map;

/**
 * Stats DAOs also act as writers, so the DAO that reads a stats table can also store calculated
 * results in it.
 */
public interface UsageStatsDao extends UsageStatsWriter {
    /**
     * 本Dao能够处理的不同类型的统计表
     * @param tableInfo 统计表信息
     * @return true: 可以，false：不行
     */
    boolean accept(StatsTableInfo tableInfo);

    /**
     * 从统计表获取使用量统计数据
     * @param queryParams 查询参数
     * @param tableInfo 统计表信息
     * @return 列表数据
     */
    List<Map<String, Object>> query(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo) throws Exception;

    /**
     * 从统计表获取使用量统计查询的SQL语句，主要用于实现union all的前置步骤
     * @param queryParams 查询参数
     * @param tableInfo 统计表信息
     * @return 查询SQL语句信息
     */
    DWSqlInfo parseForUnionAll(UsageStatsQueryParams queryParams, StatsTableInfo tableInfo, List<FieldInfo> extraSelectInfo) throws Exception;

    /**
     * 获取查询SQL语句中的where条件部分sql语句
     * @param groupByFields 可空，group by的列名
     * @param queryParams 查询参数
     * @param tableInfo 统计表信息
     * @return 查询SQL语句中的where条件部分sql语句
     */
    DWSqlInfo parseConditionSql(List<String> groupByFields, UsageStatsQueryParams queryParams, StatsTableInfo tableInfo) throws Exception;
}
