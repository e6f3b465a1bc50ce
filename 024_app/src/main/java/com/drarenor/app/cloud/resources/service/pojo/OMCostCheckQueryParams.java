/*
 * Paged query parameters for OM cost checks; Lombok generates the accessors, and its equals and
 * hashCode ignore the parent's fields.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查询OM费用检查参数
 *
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class OMCostCheckQueryParams extends OMCostCheckConsumeParams {
    private int pageNumber = 1;
    private int pageSize = 1;
    private String createUser;
    private String yearMonthBegin;
    private String yearMonthEnd;

    public static class CheckResult{
        /**
         * Maps check status codes 0 to 5 to their display labels: preparing, checking, no anomaly,
         * data anomaly, check failed and closed.
         */
        public static final Map<Integer, String> RESULTMAP =  new HashMap<Integer,String>(){{
            put(0, "准备检核");
            put(1, "检核中");
            put(2, "无异常");
            put(3, "数据异常");
            put(4, "检核失败");
            put(5, "关闭");
        }};
    }
}
