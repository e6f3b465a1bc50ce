package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.pojo.DetailsTableInfo;
import com.drarenor.app.cloud.resources.service.pojo.UsageDetailsQueryParams;

/**
 * 使用量明细表的数据查询DAO接口
 */
public interface UsageDetailsDao {
    /**
     * 本Dao能够处理的明细表类型
     * @param tableInfo 明细表信息
     * @return true: 可以，false：不行
     */
    boolean accept(DetailsTableInfo tableInfo);

    /**
     * 从明细表获取使用量明细数据
     * @param queryParams 查询参数
     * @param tableInfo 明细表信息
     * @return 列表数据
     */
    DWPaginationQueryListMapResult query(UsageDetailsQueryParams queryParams, DetailsTableInfo tableInfo) throws Exception;
}
