/*
 * Holds an optional cloud and area that scope a query and turns them into SQL filter fragments
 * with positional parameters. getCloud and getArea return lowercased copies of the stored values,
 * while the public fields keep the raw case that subclasses read directly.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CloudAreaQueryParams {
    public String cloud;

    public String area;

    private boolean selfCloud;

    public String getCloud() {
        return cloud == null ? null : cloud.toLowerCase();
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getArea() {
        return area == null ? null : area.toLowerCase();
    }

    public void setArea(String area) {
        this.area = area;
    }

    public boolean isSelfCloud() {
        return selfCloud;
    }

    public void setSelfCloud(boolean selfCloud) {
        this.selfCloud = selfCloud;
    }

    /**
     * True only when a cloud is set and differs from currentCloud, ignoring case; currentCloud
     * must be non-null whenever cloud is non-empty, or equalsIgnoreCase throws.
     */
    public boolean isOnlyCurrentCloud(String currentCloud) {
        return StringUtils.isNotEmpty(this.cloud) && !currentCloud.equalsIgnoreCase(this.cloud);
    }

    public boolean isOnlyCurrentArea(String currentArea) {
        return StringUtils.isNotEmpty(this.area) && !currentArea.equalsIgnoreCase(this.area);
    }

    /**
     * For each non-empty value, appends " and [alias.]cloud = ? " or " and [alias.]area = ? " and
     * adds the matching lowercased value to allParams. With a null index the values are appended
     * at the end. Otherwise they are inserted from index onward: index 2 with both values set puts
     * cloud at 2 and area at 3, matching the placeholder order. Returns an empty string when
     * neither value is set.
     */
    public String getCloudAndAreaCondition(List<Object> allParams, Integer index, String alias) {
        StringBuilder cloudStr = new StringBuilder();
        if (StringUtils.isNotEmpty(this.getCloud())) {
            cloudStr.append(" and ");
            if (StringUtils.isNotEmpty(alias)) {
                cloudStr.append(alias).append(".");
            }
            cloudStr.append("cloud = ? ");
            if (index != null) {
                // index++ only changes the local copy, so the area value is inserted just after
                // the cloud value.
                allParams.add(index++, getCloud());
            } else {
                allParams.add(getCloud());
            }
        }

        if (StringUtils.isNotEmpty(this.getArea())) {
            cloudStr.append(" and ");
            if (StringUtils.isNotEmpty(alias)) {
                cloudStr.append(alias).append(".");
            }
            cloudStr.append("area = ? ");
            if (index != null) {
                allParams.add(index, getArea());
            } else {
                allParams.add(getArea());
            }
        }
        return cloudStr.toString();
    }
}
