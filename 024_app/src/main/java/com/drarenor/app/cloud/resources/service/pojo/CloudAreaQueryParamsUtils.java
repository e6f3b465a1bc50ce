/*
 * Supplies the default cloud and area for query parameters: the current cloud from UsageDataUtils
 * and the fixed area "prod".
 */
package com.drarenor.app.cloud.resources.service.pojo;

import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;

public class CloudAreaQueryParamsUtils {
    /**
     * Fills only null values, in place; an empty string is kept, unlike getCloud and getArea
     * below, which also replace empty values.
     */
    public static void validate(CloudAreaQueryParams cloudAreaQueryParams) {
        if (cloudAreaQueryParams.getCloud() == null) {
            cloudAreaQueryParams.setCloud(getDefaultCloud());
        }
        if (cloudAreaQueryParams.getArea() == null) {
            cloudAreaQueryParams.setArea(getDefaultArea());
        }
    }

    public static String getCloud(CloudAreaQueryParams cloudAreaQueryParams) {
        // A null params object yields the default rather than failing.
        String cloud = cloudAreaQueryParams == null ? null : cloudAreaQueryParams.getCloud();
        if (cloud == null || cloud.isEmpty()) cloud = getDefaultCloud();
        return cloud;
    }

    public static String getArea(CloudAreaQueryParams cloudAreaQueryParams) {
        String area = cloudAreaQueryParams == null ? null : cloudAreaQueryParams.getArea();
        if (area == null || area.isEmpty()) area = getDefaultArea();
        return area;
    }

    public static String getDefaultCloud() {
        return UsageDataUtils.getCurrentCloud();
    }

    public static String getDefaultArea() {
        return "prod";
    }
}
