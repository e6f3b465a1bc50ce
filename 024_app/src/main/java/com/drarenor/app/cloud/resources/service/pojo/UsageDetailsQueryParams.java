/*
 * Paged query of one tenant's usage details in a cloud and area over a TimePeriod; paging defaults
 * to page 1, size 1.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import com.drarenor.app.cloud.resources.service.time.TimePeriod;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 使用量明細分頁查詢參數
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class UsageDetailsQueryParams extends CloudAreaQueryParams {
    private int pageNumber = 1;
    private int pageSize = 1;
    private String tenantId;
    private TimePeriod timePeriod;
}
