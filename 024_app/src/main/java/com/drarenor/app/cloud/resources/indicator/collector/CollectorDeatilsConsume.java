package com.drarenor.app.cloud.resources.indicator.collector;

import java.util.List;
import java.util.Map;

/**
 * 采集后(当前页)的明细行数据消耗处理函数
 */
@FunctionalInterface
public interface CollectorDeatilsConsume {
    
    /**
     * @param context 上下文
     * @param details 明细行数据
     */
    void accept(UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception;
}
