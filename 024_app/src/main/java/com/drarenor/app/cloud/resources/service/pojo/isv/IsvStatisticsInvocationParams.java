/*
 * Holds a tenant's request for API invocation statistics on one date, made up of each app's
 * method-and-path templates plus the cloud and area to count in. filterInvocations trims recorded
 * request rows to those matching a template of the app. For each match it adds the row's count to
 * that template's total and per-app map, and it tags the row with the template path. Counts
 * accumulate across calls until resetCloud zeroes them and sets a new cloud and area.
 * CloudAndAreaEnum turns a cloud/area pair into the constants to query.
 */
package com.drarenor.app.cloud.resources.service.pojo.isv;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.util.UriTemplate;

public class IsvStatisticsInvocationParams {

    /**
     * Used only by CloudAndAreaEnum to log an unmatched cloud/area pair.
     */
    private static Log log = LogFactory.getLog(IsvStatisticsInvocationParams.class);

    @NotBlank(message = "租户ID不能为空")
    private String tenantId;

    @Valid
    @NotNull(message = "App调用对象不能为空")
    private List<AppInvocation> appInvocations;

    @NotNull(message = "调用日期不能为空")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date invocationDate;

    private String cloud;

    private String area;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<AppInvocation> getAppInvocations() {
        return appInvocations;
    }

    public void setAppInvocations(List<AppInvocation> appInvocations) {
        this.appInvocations = appInvocations;
    }

    public Date getInvocationDate() {
        return invocationDate;
    }

    public void setInvocationDate(Date invocationDate) {
        this.invocationDate = invocationDate;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public static class AppInvocation {

        /**
         * No constraint applies to appId, and filterInvocations credits counts to each row's own
         * appId value, not to this field.
         */
        String appId;

        @Valid
        @NotNull(message = "调用路径对象不能为空")
        List<InvocationUrl> urls;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public List<InvocationUrl> getUrls() {
            return urls;
        }

        public void setUrls(List<InvocationUrl> urls) {
            this.urls = urls;
        }

        /**
         * Each row must hold the keys method, requestUrl, appId and invocationTimes, with
         * invocationTimes as a Long, or the cast fails. The datas list must be mutable. For
         * example, with template GET /users/{id}, a row with "get" and "/users/7" and a count of 5
         * is kept, adds 5 to that template and gains path "/users/{id}", while a POST row is
         * removed.
         */
        public void filterInvocations(List<Map<String, Object>> datas) {
            // 移除所有没有匹配到的请求
            datas.removeIf(map ->
                    this.urls.stream().noneMatch(url -> {
                        String method = url.getMethod();
                        String path = url.getPath();
                        UriTemplate uriTemplate = new UriTemplate(path);
                        // The method is compared ignoring case, and a null row method gives false.
                        boolean flag = method.equalsIgnoreCase((String) map.get("method"))
                                && uriTemplate.matches((String) map.get("requestUrl"));
                        // noneMatch stops at the first matching template, so when two templates
                        // match a row, only the earlier one in the list is credited.
                        if (flag) {
                            // 标记追加对应请求的调用次数
                            url.addInvocationTimes((String) map.get("appId"), (Long) map.get("invocationTimes"));
                            map.put("path", path);
                        }
                        return flag;
                    })
            );
        }
    }

    public static class InvocationUrl {

        @NotBlank(message = "方法不能为空")
        private String method;

        @NotBlank(message = "调用路径不能为空")
        private String path;

        /**
         * Holds the running total over all apps; getInvocationTimes boxes it.
         */
        private long invocationTimes = 0;

        /**
         * A LinkedHashMap keeps apps in the order they were first counted.
         */
        private Map<String, Long> invocationTimesByApp = new LinkedHashMap<>();

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Long getInvocationTimes() {
            return invocationTimes;
        }

        public void setInvocationTimes(Long invocationTimes) {
            this.invocationTimes = invocationTimes;
        }

        public Map<String, Long> getInvocationTimesByApp() {
            return invocationTimesByApp;
        }

        /**
         * For example, calling add("a",3) and then add("a",2) gives a total of 5 and a map entry
         * a=5. A null count throws when it is unboxed.
         */
        public void addInvocationTimes(String appId, Long invocationTimes) {
            this.invocationTimes += invocationTimes;
            invocationTimesByApp.compute(appId, (k, v) -> (v == null) ? invocationTimes : (v + invocationTimes));
        }
    }


    /**
     * Each constant is one supported cloud/area pair, and no pair repeats.
     */
    public enum CloudAndAreaEnum {

        AliProd("aliyun", "prod"),
        AliTest("aliyun", "test"),
        HwProd("huawei", "prod"),
        HwTest("huawei", "test"),
        AzureProd("azure", "prod"),
        AzureTest("azure", "test");

        private String cloud;

        private String area;

        public String getCloud() {
            return cloud;
        }

        public String getArea() {
            return area;
        }

        CloudAndAreaEnum(String cloud, String area) {
            this.cloud = cloud;
            this.area = area;
        }

        /**
         * With both arguments non-blank, this returns the single constant that matches ignoring
         * case, so ("Huawei","PROD") gives [HwProd]. When nothing matches, it logs an error and
         * returns an empty array. If either argument is blank, it returns all six constants.
         */
        public static CloudAndAreaEnum[] getCloudAndArea(String cloud, String area) {
            if (StringUtils.isNotBlank(cloud) && StringUtils.isNotBlank(area)) {
                List<CloudAndAreaEnum> enums = new ArrayList<>();
                for (CloudAndAreaEnum value : CloudAndAreaEnum.values()) {
                    if (value.cloud.equalsIgnoreCase(cloud) && value.area.equalsIgnoreCase(area)) {
                        enums.add(value);
                        // Stopping here is enough because each pair occurs in at most one
                        // constant.
                        break;
                    }
                }
                if (enums.size() == 0) {
                    log.error(String.format("云区格式不正确，请检查。cloud=[%s], area=[%s]", cloud, area));
                }
                return enums.toArray(new CloudAndAreaEnum[0]);
            } else {
                return values();
            }
        }

    }

    /**
     * 设置云区，并清零各调用路径的调用次数
     */
    public void resetCloud(String cloud, String area) {
        this.cloud = cloud;
        this.area = area;
        // The totals and the per-app counts start again for the next cloud. Throws if
        // appInvocations or any urls list is null.
        this.appInvocations.forEach(app -> app.getUrls().forEach(url -> {
            url.invocationTimes = 0;
            url.invocationTimesByApp.clear();
        }));
    }

}
