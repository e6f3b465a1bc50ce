/*
 * Paged query of ISV cloud resource costs, filtered by ISV, a yyyyMM range, goods name and order
 * code; equals ignores inherited fields.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ISV雲資源費用分頁查詢參數; year-months are yyyyMM strings.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ISVCloudResourcesCostPageableQueryParams extends CloudAreaQueryParams {
    private int pageNumber = 1;
    private int pageSize = 1;
    private String isv;
    private String yearMonthBegin;
    private String yearMonthEnd;
    private String goodsName;
    private String orderCode;
}
