package com.drarenor.app.cloud.resources.service.time;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The period that one collect or sync run covers: the hour given as yyyyMMddHH, or, for a daily
 * interval, that hour's whole day.
 */
public class CollectorTimePeriodProvider {

    public enum CollectorIntervalType {
        HOUR,
        DAY
    }

    /**
     * Uses the interval of the indicator's data source; an indicator that sets none is collected
     * hourly.
     */
    public static TimePeriod getTimePeriod(UsageIndicator indicator, String dateHour) throws ParseException {
        CollectorIntervalType intervalType = indicator.getDataSourceInfo() == null ? null : indicator.getDataSourceInfo().getIntervalType();
        return getTimePeriod(indicator, dateHour, intervalType == null ? CollectorIntervalType.HOUR : intervalType);
    }

    public static TimePeriod getTimePeriod(UsageIndicator indicator, String dateHour, CollectorIntervalType intervalType) throws ParseException {
        // Non-lenient parsing, so an hour of 24 or a day such as 20230230 throws ParseException
        // instead of rolling over.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setLenient(false);
        RangeTimePeriod rangeTimePeriod = new RangeTimePeriod();
        if (intervalType == CollectorIntervalType.DAY) {
            // Only the first eight characters, the yyyyMMdd day, matter. A shorter string is used
            // whole.
            String date = dateHour.substring(0, Math.min(8, dateHour.length()));
            rangeTimePeriod.setStartTime(sdf.parse(date + "000000"));
            // The end is 23:59:59, inclusive to the second.
            rangeTimePeriod.setEndTime(sdf.parse(date + "235959"));
        } else {
            // E.g. 2023010112 covers 12:00:00 to 12:59:59.
            rangeTimePeriod.setStartTime(sdf.parse(dateHour + "0000"));
            rangeTimePeriod.setEndTime(sdf.parse(dateHour + "5959"));
        }
        return rangeTimePeriod;
    }
}
