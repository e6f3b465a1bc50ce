/*
 * Represents one calendar year, from January 1 00:00:00.000 to December 31 23:59:59. Both ends are
 * rebuilt on each call and throw unless year > 0. Stats over a year default to monthly groups.
 */
package com.drarenor.app.cloud.resources.service.time;

import java.util.Calendar;
import java.util.Date;

/**
 * 年度: in year, e.g. {"type":"year","year":2017}.
 */
public class YearTimePeriod extends TimePeriod {

    public static final String TYPE_YEAR = "year";

    private int year;

    public YearTimePeriod() {
        super(TYPE_YEAR);
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public Date getStartTime() {
        return this.firstDay().getTime();
    }

    @Override
    public Date getEndTime() {
        Calendar lastDay = this.firstDay();
        lastDay.set(Calendar.MONTH, Calendar.DECEMBER);
        // December always has 31 days, so a fixed day works in every year without
        // getActualMaximum.
        lastDay.set(Calendar.DAY_OF_MONTH, 31);
        return endOfDay(lastDay.getTime());
    }

    @Override
    public TimeGroup getDefaultGroup() {
        return TimeGroup.Month;
    }

    private Calendar firstDay() {
        if (this.year <= 0) {
            throw this.invalid(String.format("year=%s", this.year));
        }
        // Today's midnight supplies zeroed time fields, which set(year, JANUARY, 1) leaves
        // untouched.
        Calendar calendar = startOfDay(new Date());
        calendar.set(this.year, Calendar.JANUARY, 1);
        return calendar;
    }
}
