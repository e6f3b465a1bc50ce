// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): builds the DAP log record of a message. The body is
// stored gzipped and Base64-coded; headers naming a token, secret or auth value are left out.
package com.drarenor.athena.esp.sdk.dap.log;

import com.drarenor.athena.esp.sdk.dap.log.dto.DapLogDto;
import com.drarenor.athena.esp.sdk.model.MessageModel;
import com.drarenor.athena.esp.sdk.model.RequestModel;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public final class DapLogUtils {

    private DapLogUtils() {
    }

    /**
     * @param stateCode the log item's state code; empty for the type's own code
     */
    public static DapLogDto getDapLog(MessageModel message, LogItemType type, String url, String stateCode) {
        RequestModel model = message.getRequestModel();
        Map<String, String> headers = new LinkedHashMap<>();
        model.getHeaderMap().forEach((name, value) -> {
            String lower = name.toLowerCase();
            if (!(lower.contains("token") || lower.contains("secret") || lower.contains("auth"))) {
                headers.put(name, value);
            }
        });
        String reqId = model.getHeaderMap().getOrDefault("digi-reqid", UUID.randomUUID().toString());

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("ap_name", model.getHostProd());
        request.put("version", model.getHostVer());
        request.put("id", model.getHostId());
        request.put("timestamp", String.valueOf(System.currentTimeMillis()));
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("ap_name", model.getServiceProd());
        service.put("tenant_id", model.getTenantId());
        service.put("service_name", model.getServiceName());

        DapLogDto.LogItem item = new DapLogDto.LogItem();
        item.setState_code(stateCode == null || stateCode.isEmpty() ? type.getStateCode() : stateCode);
        item.setPlatform_time(String.valueOf(System.currentTimeMillis()));
        item.setData_key(new Gson().toJson(model.getDatakeyMap()));
        item.setUrl(url);
        item.setHeaders(headers);
        item.setBody(gzipBase64(model.getBodyJsonString()));

        DapLogDto dto = new DapLogDto();
        dto.setReq_id(reqId);
        dto.setRequest(request);
        dto.setService(service);
        dto.setLogs(new DapLogDto.LogItem[]{item});
        return dto;
    }

    private static String gzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
