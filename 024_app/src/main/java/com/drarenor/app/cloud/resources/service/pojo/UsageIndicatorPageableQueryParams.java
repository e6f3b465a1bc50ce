package com.drarenor.app.cloud.resources.service.pojo;

import java.util.Map;

import lombok.Data;

/**
 * 使用量指標分頁查詢參數; params filters by "name", "parentName" and "owner".
 */
@Data
public class UsageIndicatorPageableQueryParams {
    /**
     * Paging left unset defaults to page 1 with a page size of 1.
     */
    private int pageNumber = 1;
    private int pageSize = 1;
    private Map<String, String> params;
}
