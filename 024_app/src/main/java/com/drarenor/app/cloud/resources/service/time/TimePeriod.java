package com.drarenor.app.cloud.resources.service.time;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWSqlInfo;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 查询的时间区间. The JSON form names its kind in "type" (see {@link TimePeriodDeserializer});
 * start and end are both inclusive, to the second.
 * Details tables hold a datetime column, stats tables a yyyyMMdd date string.
 */
public abstract class TimePeriod {

    public static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * The kind of period, kept in the JSON form so that another cloud reads it back.
     */
    private String type;

    private TimeGroup group;

    /**
     * type is fixed by each subclass constructor and has no setter.
     */
    protected TimePeriod(String type) {
        this.type = type;
    }

    public abstract Date getStartTime();

    public abstract Date getEndTime();

    /**
     * The group used by a time-group query that names none.
     */
    public abstract TimeGroup getDefaultGroup();

    public String getName() {
        return this.type;
    }

    public TimeGroup getGroup() {
        return this.group;
    }

    public void setGroup(TimeGroup group) {
        this.group = group;
    }

    public String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Condition on a datetime column: BETWEEN the start and end time (as JDBC timestamps).
     */
    public DWSqlInfo parseDateCondition(String columnName) {
        List<Object> parameters = new ArrayList<>();
        // Timestamp makes JDBC bind a datetime parameter rather than a plain date.
        parameters.add(new Timestamp(this.getStartTime().getTime()));
        parameters.add(new Timestamp(this.getEndTime().getTime()));
        // BETWEEN includes both ends, matching the inclusive start and end times.
        return new DWSqlInfo(String.format("(%s BETWEEN ? AND ?)", columnName), parameters);
    }

    /**
     * Condition on a column holding a date string that starts with yyyyMMdd: from the start day
     * up to, not including, the day after the end day.
     */
    public DWSqlInfo parseDateStringCondition(String columnName) {
        // The exclusive bound is the day after the end, so the whole end day matches whatever
        // follows yyyyMMdd in the string. For an end of 20170131 the bound is 20170201.
        Calendar dayAfterEnd = Calendar.getInstance();
        dayAfterEnd.setTime(this.getEndTime());
        dayAfterEnd.add(Calendar.DATE, 1);

        List<Object> parameters = new ArrayList<>();
        parameters.add(this.formatDate(this.getStartTime()));
        parameters.add(this.formatDate(dayAfterEnd.getTime()));
        // Comparing as text orders correctly because yyyyMMdd is fixed-width digits: 2017013123
        // sorts below 20170201.
        return new DWSqlInfo(String.format("(%s >= ? AND %s < ?)", columnName, columnName), parameters);
    }

    protected DWRuntimeException invalid(String detail) {
        // The message names the period type, e.g. month, next to the detail.
        return new DWRuntimeException(String.format("Time period(type=%s) is not valid: %s", this.type, detail));
    }

    /**
     * 00:00:00.000 of the given day.
     */
    protected static Calendar startOfDay(Date date) {
        // Calendar.getInstance uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 23:59:59.000 of the given day.
     */
    protected static Date endOfDay(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }
}
