package com.drarenor.app.cloud.resources.service.pojo.pojo;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通用服務調用統計參數: one usage date (yyyyMMdd, today when unset) of a cloud and area, the event
 * sources to count (all when empty) and whether GET calls count.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GeneralServiceInvocationStatisticsParams extends CloudAreaQueryParams {
    private String usageDate;
    private List<String> eventSource;
    /**
     * Off by default, so GET calls are left out unless asked for.
     */
    private boolean includeGetMethod = false;
}
