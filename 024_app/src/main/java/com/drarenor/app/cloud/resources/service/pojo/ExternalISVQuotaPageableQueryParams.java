/*
 * Paging and filters for external ISV quota queries; unless set, paging starts at page 1 with size
 * 1.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.Date;

import lombok.Data;

/**
 * 外部ISV額度分頁查詢參數
 */
@Data
public class ExternalISVQuotaPageableQueryParams {
    private int pageNumber = 1;
    private int pageSize = 1;
    private String isv;
    private String createUser;
    private Date createTimeBegin;
    private Date createTimeEnd;
}
