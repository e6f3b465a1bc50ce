/*
 * Paged query of schedule execution records in a cloud and area, filtered by execute id and
 * status, type prefix, indicator, owner and start time range.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 排程執行記錄分頁查詢參數 (dw_schedule_record); type is the schedule id prefix (coll, cal, sync…).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ScheduleRecordPageableQueryParams extends CloudAreaQueryParams {
    private int pageNumber = 1;
    private int pageSize = 1;
    private String executeId;
    private String executeStatus;
    private String type;
    private String indicatorId;
    private String owner;
    private Date startTimeBegin;
    private Date startTimeEnd;
}
