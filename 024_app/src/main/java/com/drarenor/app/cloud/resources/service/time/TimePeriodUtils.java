package com.drarenor.app.cloud.resources.service.time;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds the periods of the query shortcuts (yesterday, previous seven days, month, year).
 */
public class TimePeriodUtils {

    public static DateTimePeriod createYesterdayPeriod() {
        Calendar yesterday = Calendar.getInstance();
        // Uses the clock at call time, so the result changes at local midnight.
        yesterday.add(Calendar.DATE, -1);
        return DateTimePeriod.create(yesterday.getTime());
    }

    /**
     * The seven whole days before the given day, the day itself not included.
     */
    public static RangeTimePeriod createPreviousSevenDayRangeTimePeriod(Date date) {
        // E.g. for any hour of 2017-01-10, the range is 2017-01-03 00:00:00 to 2017-01-09
        // 23:59:59.
        Calendar start = TimePeriod.startOfDay(date);
        start.add(Calendar.DATE, -7);
        Calendar end = TimePeriod.startOfDay(date);
        end.add(Calendar.DATE, -1);

        RangeTimePeriod period = new RangeTimePeriod();
        period.setStartTime(start.getTime());
        period.setEndTime(TimePeriod.endOfDay(end.getTime()));
        return period;
    }

    /**
     * Checks the year and month at once, so a wrong value fails before any query.
     */
    public static YearMonthTimePeriod createYearMonthTimePeriod(int year, int month) {
        YearMonthTimePeriod period = new YearMonthTimePeriod();
        period.setYear(year);
        period.setMonth(month);
        // The result is discarded; the call only runs the year and month check.
        period.getStartTime();
        return period;
    }

    public static YearTimePeriod createYearTimePeriod(int year) {
        YearTimePeriod period = new YearTimePeriod();
        period.setYear(year);
        // Called only for its check that year is positive.
        period.getStartTime();
        return period;
    }

    public static boolean isToday(TimePeriod timePeriod) {
        return timePeriod instanceof DateTimePeriod
                && DateTimePeriod.create(new Date()).getDate().equals(((DateTimePeriod) timePeriod).getDate());
    }

    /**
     * Details are raw rows: a period that asks for a time group cannot be answered from them.
     */
    public static void throwNotSupportException(TimePeriod timePeriod) {
        // A null period passes without error.
        if (timePeriod != null && timePeriod.getGroup() != null) {
            throw new DWRuntimeException(String.format("Usage details query does not support time group=%s of time period=%s",
                    timePeriod.getGroup(), timePeriod.getName()));
        }
    }
}
