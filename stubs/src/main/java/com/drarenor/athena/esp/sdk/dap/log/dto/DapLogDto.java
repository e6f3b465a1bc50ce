// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): one DAP log record of an EAI call, in the JSON form
// {"time","req_id","request":{...},"service":{...},"logs":[{...}]}.
package com.drarenor.athena.esp.sdk.dap.log.dto;

import java.util.Map;

public class DapLogDto {

    private long time;
    private String req_id;
    private Map<String, Object> request;
    private Map<String, Object> service;
    private LogItem[] logs;

    public String getReq_id() { return req_id; }
    public void setReq_id(String reqId) { this.req_id = reqId; }
    public void setRequest(Map<String, Object> request) { this.request = request; }
    public void setService(Map<String, Object> service) { this.service = service; }
    public LogItem[] getLogs() { return logs; }
    public void setLogs(LogItem[] logs) { this.logs = logs; }

    public static class LogItem {
        private String state_code;
        private String platform_time;
        private String data_key;
        private String url;
        private Map<String, String> headers;
        private String body;

        public String getState_code() { return state_code; }
        public void setState_code(String stateCode) { this.state_code = stateCode; }
        public String getPlatform_time() { return platform_time; }
        public void setPlatform_time(String platformTime) { this.platform_time = platformTime; }
        public void setData_key(String dataKey) { this.data_key = dataKey; }
        public void setUrl(String url) { this.url = url; }
        public void setHeaders(Map<String, String> headers) { this.headers = headers; }
        public void setBody(String body) { this.body = body; }
    }
}
