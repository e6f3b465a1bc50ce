/*
 * Maps the JSON answer of a tenant count statistic, where data wraps a list of counts per goods
 * code. toMap turns one such count into a map keyed by the field names.
 */
package com.drarenor.app.cloud.resources.service.pojo.isv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 租戶數統計 answered by a cloud's CAC (/api/cac/v1/stat/by/product): per goods (app) code, the
 * tenant, registered and authorized counts.
 */
@Data
public class TenantCountVo {
    private TenantCountData data;

    @Data
    public static class TenantCountData {
        private List<CountResult> list;
    }

    @Data
    public static class CountResult {
        private String goodsCode;
        private Long tenantCount;
        private Long registerCount;
        private Long total;
        private Long authTotal;
    }

    /**
     * The counts by name.
     */
    public static Map<String, Object> toMap(CountResult countResult) {
        // LinkedHashMap keeps insertion order, so iteration yields goodsCode, tenantCount,
        // registerCount, total, authTotal in that order; a null count stays as a null value.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("goodsCode", countResult.getGoodsCode());
        map.put("tenantCount", countResult.getTenantCount());
        map.put("registerCount", countResult.getRegisterCount());
        map.put("total", countResult.getTotal());
        map.put("authTotal", countResult.getAuthTotal());
        return map;
    }
}
