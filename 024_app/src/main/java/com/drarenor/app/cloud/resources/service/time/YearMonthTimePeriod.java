/*
 * Represents one calendar month given by its year and 1-based month number. Each time getter
 * rebuilds the first day and throws unless year > 0 and month is 1 to 12. The end is 23:59:59 of
 * the month's last day, and stats over a month default to daily groups.
 */
package com.drarenor.app.cloud.resources.service.time;

import java.util.Calendar;
import java.util.Date;

/**
 * 月份: in year-month, e.g. {"type":"month","year":2017,"month":1}; month is 1 to 12.
 */
public class YearMonthTimePeriod extends TimePeriod {

    public static final String TYPE_MONTH = "month";

    private int year;

    private int month;

    public YearMonthTimePeriod() {
        super(TYPE_MONTH);
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return this.month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    @Override
    public Date getStartTime() {
        return this.firstDay().getTime();
    }

    @Override
    public Date getEndTime() {
        Calendar lastDay = this.firstDay();
        // getActualMaximum gives the month's real length; for example, year=2016, month=2 ends on
        // the 29th, while 2017 ends on the 28th.
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        return endOfDay(lastDay.getTime());
    }

    @Override
    public TimeGroup getDefaultGroup() {
        return TimeGroup.Day;
    }

    public int getMaxDayOfMonth() {
        return this.firstDay().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public boolean isNowInTheSameMonth() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1 to compare it with the 1-based month field.
        return now.get(Calendar.YEAR) == this.year && now.get(Calendar.MONTH) + 1 == this.month;
    }

    /**
     * True when the month lies after the current month, so none of its days has passed yet.
     */
    public boolean isBehindNow() {
        return this.getStartTime().after(new Date());
    }

    private Calendar firstDay() {
        if (this.year <= 0 || this.month < 1 || this.month > 12) {
            throw this.invalid(String.format("year=%s, month=%s (month is 1 to 12)", this.year, this.month));
        }
        // Starting from today's midnight zeroes the hour through millisecond, and set(year, month,
        // date) leaves those zero, giving 00:00:00.000 of the first day.
        Calendar calendar = startOfDay(new Date());
        // month - 1 converts to Calendar's 0-based month; for example, month=1 becomes JANUARY.
        calendar.set(this.year, this.month - 1, 1);
        return calendar;
    }
}
