package com.drarenor.app.log.dto;

import java.util.Map;

/**
 * One DAP log record of an EAI call as the DAP log files hold it, one JSON array a line:
 * {"time","req_id","request":{...},"service":{...},"logs":[{"state_code","platform_time",...}]}.
 */
public class DapLogDto {

    private long time;
    /**
     * Field names match the JSON keys, so they keep snake_case.
     */
    private String req_id;
    private Map<String, Object> request;
    private Map<String, Object> service;
    private LogItem[] logs;

    public String getReq_id() {
        return req_id;
    }

    public LogItem[] getLogs() {
        return logs;
    }

    /**
     * The URL that each step of the record was sent to.
     */
    public void setLogUrl(String url) {
        // logs must be set first; a record without logs throws here.
        for (LogItem item : logs) {
            item.url = url;
        }
    }

    /**
     * One step of the call: its state code and the platform time (epoch milliseconds, as text).
     */
    public static class LogItem {
        private String state_code;
        private String platform_time;
        private String data_key;
        private String url;
        private Map<String, String> headers;
        private String body;

        public String getState_code() {
            return state_code;
        }

        public String getPlatform_time() {
            return platform_time;
        }
    }
}
