/*
 * Builds message keys by putting a value in front of a fixed suffix and looks them up through one
 * static MessageSource that all callers share. setMessageSource must run before any lookup,
 * because every name method ends in getMessage, which uses that static field. The overloads that
 * take CloudAreaQueryParams pull the cloud or area value out through CloudAreaQueryParamsUtils and
 * then pass it to the String overloads.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParamsUtils;

import org.springframework.context.MessageSource;

/**
 * 国际化工具类
 */
public class I18nUtils {

    /**
     * Each format puts the value before a fixed suffix. For example, the cloud value "Aws" becomes
     * "awsCloudName" after getCloudI18nName lowers its first letter, and the usage type 3 becomes
     * "3UsageTypeName".
     */
    public static final String I18N_KEY_FORMAT_CLOUD_NAME = "%sCloudName";

    public static final String I18N_KEY_FORMAT_AREA_NAME = "%sAreaName";

    public static final String I18N_KEY_FORMAT_TYPE_NAME = "%sUsageTypeName";

    public static final String I18N_KEY_FORMAT_UNIT_NAME = "%sUsageUnitName";

    private static MessageSource messageSource;

    public static void setMessageSource(MessageSource messageSource) {
        I18nUtils.messageSource = messageSource;
    }

    /**
     * 获取UsageType的i18nKey
     */
    public static String getI18nKey(int type) {
        // Only builds the key, for example 3 gives "3UsageType", and never looks it up in the
        // MessageSource.
        return String.format("%sUsageType", type);
    }

    /**
     * 获取UsageType的i18nName
     */
    public static String getUsageTypeName(int type) {
        String typeI18nKey = String.format(I18N_KEY_FORMAT_TYPE_NAME, type);
        return getMessage(typeI18nKey);
    }

    /**
     * 获取UsageUnit的i18nName
     */
    public static String getUsageUnitName(String type) {
        String typeI18nKey = String.format(I18N_KEY_FORMAT_UNIT_NAME, type);
        return getMessage(typeI18nKey);
    }


    /**
     * 获取CloudName的中文名
     */
    public static String getCloudI18nName(CloudAreaQueryParams cloudAreaQueryParams) {
        String cloud = CloudAreaQueryParamsUtils.getCloud(cloudAreaQueryParams);
        return getCloudI18nName(cloud);
    }

    /**
     * 获取CloudName的中文名
     */
    public static String getCloudI18nName(String cloudName) {
        // A null or empty name skips the lowercasing. String.format then writes null as "null", so
        // the key becomes "nullCloudName", and an empty name gives the bare "CloudName".
        if (cloudName == null || cloudName.length() < 1) {
            // 空字符串 或 null 不修改
        } else {
            // 首字母转小写
            cloudName = Character.toLowerCase(cloudName.charAt(0)) + cloudName.substring(1);
        }
        String cloudI18nKey = String.format(I18N_KEY_FORMAT_CLOUD_NAME, cloudName);
        return getMessage(cloudI18nKey);
    }

    /**
     * 获取AreaName的中文名
     */
    public static String getAreaI18nName(CloudAreaQueryParams cloudAreaQueryParams) {
        String area = CloudAreaQueryParamsUtils.getArea(cloudAreaQueryParams);
        return getAreaI18nName(area);
    }

    /**
     * 获取AreaName的中文名
     */
    public static String getAreaI18nName(String areaName) {
        // Area names keep their case, unlike cloud names, so "East" gives "EastAreaName".
        String areaI18nKey = String.format(I18N_KEY_FORMAT_AREA_NAME, areaName);
        return getMessage(areaI18nKey);
    }


    /**
     * 国际化消息
     */
    public static String getMessage(String key) {
        return getMessage(key, null);
    }

    /**
     * 国际化消息
     */
    public static String getMessage(String key, Object... args) {
        // Passes a null locale. With Spring's three-argument getMessage, a key that has no message
        // throws NoSuchMessageException instead of returning a default.
        return messageSource.getMessage(key, args, null);
    }

}
