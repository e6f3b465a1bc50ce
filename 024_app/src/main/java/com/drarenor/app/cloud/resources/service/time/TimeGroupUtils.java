package com.drarenor.app.cloud.resources.service.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Select fields and values of a time group. The group value is the full time to the group's
 * precision (yyyyMMddHH, yyyyMMdd, yyyyMM), aliased "timeGroupValue"; the simple value is the
 * group's own part (HH, dd, MM), aliased "timeGroupSimpleValue". The column may be a datetime or
 * a yyyyMMdd date string: DATE_FORMAT reads both.
 */
public class TimeGroupUtils {

    public static final String ALIAS_GROUP_VALUE = "timeGroupValue";

    public static final String ALIAS_SIMPLE_VALUE = "timeGroupSimpleValue";

    public static String parseSelectField(TimeGroup group, String columnName) {
        // E.g. Day on create_time yields DATE_FORMAT(create_time, '%Y%m%d') as timeGroupValue, and
        // a row gets 20170101.
        return String.format("DATE_FORMAT(%s, '%s') as %s", columnName, getSqlGroupValueFormat(group), ALIAS_GROUP_VALUE);
    }

    public static String parseSimpleValueSelectField(TimeGroup group, String columnName) {
        return String.format("DATE_FORMAT(%s, '%s') as %s", columnName, getSqlSimpleValueFormat(group), ALIAS_SIMPLE_VALUE);
    }

    public static String parseGroupValue(TimeGroup group, Date date) {
        // Matches the SQL value, so a row's group can be found from a Java date: 2017-01-01 10:00
        // with Hour gives 2017010110.
        return getGroupValueFormat(group).format(date);
    }

    public static String parseSimpleValue(TimeGroup group, Date date) {
        // Only the group's own part, e.g. 10 for that hour, so days in different months share the
        // same dd.
        return new SimpleDateFormat(getSimpleValuePattern(group)).format(date);
    }

    public static SimpleDateFormat getGroupValueFormat(TimeGroup group) {
        // Month takes the default branch. A null group throws NullPointerException at the switch.
        switch (group) {
            case Hour:
                return new SimpleDateFormat("yyyyMMddHH");
            case Day:
                return new SimpleDateFormat("yyyyMMdd");
            default:
                return new SimpleDateFormat("yyyyMM");
        }
    }

    private static String getSimpleValuePattern(TimeGroup group) {
        switch (group) {
            case Hour:
                return "HH";
            case Day:
                return "dd";
            default:
                return "MM";
        }
    }

    private static String getSqlGroupValueFormat(TimeGroup group) {
        switch (group) {
            case Hour:
                return "%Y%m%d%H";
            case Day:
                return "%Y%m%d";
            default:
                return "%Y%m";
        }
    }

    private static String getSqlSimpleValueFormat(TimeGroup group) {
        switch (group) {
            case Hour:
                return "%H";
            case Day:
                return "%d";
            default:
                return "%m";
        }
    }
}
