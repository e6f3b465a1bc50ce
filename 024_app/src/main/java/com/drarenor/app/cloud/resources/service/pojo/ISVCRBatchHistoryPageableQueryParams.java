/*
 * Paging and filters for ISV cost batch upload history, by status, uploader and a creation time
 * range.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.Date;

import lombok.Data;

/**
 * ISV雲資源費用批次上傳記錄分頁查詢參數
 */
@Data
public class ISVCRBatchHistoryPageableQueryParams {
    private int pageNumber = 1;
    private int pageSize = 1;
    private String status;
    private String uploaderId;
    private Date createdTimeBegin;
    private Date createdTimeEnd;
}
