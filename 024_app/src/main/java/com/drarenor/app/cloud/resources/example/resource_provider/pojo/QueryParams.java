package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 使用量明細查詢參數: the request a collector sends to a resource provider for one page of the
 * details of an indicator between start and end time.
 */
@Data
public class QueryParams {
    /**
     * Time format of the GET form of the request.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String indicatorId;
    private Date startTime;
    private Date endTime;
    private Condition condition;
    /**
     * Pages count from 1; by default a page holds one row.
     */
    private int pageNumber = 1;
    private int pageSize = 1;

    /**
     * 篩選條件: the provider app and the consumer of its resources.
     */
    @Data
    public static class Condition {
        private String appId;
        private String consumerId;
    }

    /**
     * The fields by name, values as they are (the POST form).
     */
    public Map<String, Object> convertToMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("indicatorId", this.indicatorId);
        // Times stay Date objects here; their text form is left to whatever serializes the map.
        map.put("startTime", this.startTime);
        map.put("endTime", this.endTime);
        map.put("condition", this.condition);
        map.put("pageNumber", this.pageNumber);
        map.put("pageSize", this.pageSize);
        return map;
    }

    /**
     * The fields as text (the GET form): times as {@value #DATE_TIME_FORMAT}, the condition as its
     * two members; an unset value stays null.
     */
    public Map<String, String> convertToStringMap() {
        // A new SimpleDateFormat on each call, because instances are not thread-safe and must not
        // be shared.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("indicatorId", this.indicatorId);
        map.put("startTime", this.startTime == null ? null : sdf.format(this.startTime));
        map.put("endTime", this.endTime == null ? null : sdf.format(this.endTime));
        // The condition is flattened into appId and consumerId, so the GET form has no nested
        // value.
        map.put("appId", this.condition == null ? null : this.condition.getAppId());
        map.put("consumerId", this.condition == null ? null : this.condition.getConsumerId());
        map.put("pageNumber", String.valueOf(this.pageNumber));
        map.put("pageSize", String.valueOf(this.pageSize));
        return map;
    }
}
