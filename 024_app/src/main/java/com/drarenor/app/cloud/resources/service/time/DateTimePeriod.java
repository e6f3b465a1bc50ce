/*
 * Represents one calendar day held as a yyyyMMdd string. The start is 00:00:00.000 of that day and
 * the end is 23:59:59. Each getter re-parses the string strictly, so a bad date fails when it is
 * read, not when it is set. Unless a group is set, stats over a day are grouped by hour.
 */
package com.drarenor.app.cloud.resources.service.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 单日: on 日期 yyyyMMdd, e.g. {"type":"date","date":"20170101"}.
 */
public class DateTimePeriod extends TimePeriod {

    public static final String TYPE_DAILY = "date";

    private String date;

    public DateTimePeriod() {
        super(TYPE_DAILY);
    }

    public static DateTimePeriod create(Date date) {
        DateTimePeriod period = new DateTimePeriod();
        // SimpleDateFormat uses the default time zone, so the stored string is the local calendar
        // day of the given instant.
        period.setDate(new SimpleDateFormat(DATE_FORMAT).format(date));
        return period;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public Date getStartTime() {
        return startOfDay(this.parseDate()).getTime();
    }

    @Override
    public Date getEndTime() {
        return endOfDay(this.parseDate());
    }

    @Override
    public TimeGroup getDefaultGroup() {
        return TimeGroup.Hour;
    }

    private Date parseDate() {
        // The length check rejects text the parser would still accept, such as "2017011", which
        // would otherwise read as 2017-01-01.
        if (this.date == null || this.date.length() != DATE_FORMAT.length()) {
            throw this.invalid(String.format("date=%s is not %s", this.date, DATE_FORMAT));
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Non-lenient parsing rejects impossible days such as 20170230 instead of rolling them
        // over into March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(this.date, position);
        // A null result means nothing parsed. The position must also reach the end, so text like
        // "2017011x" fails instead of its tail being ignored.
        if (parsed == null || position.getIndex() != this.date.length()) {
            throw this.invalid(String.format("date=%s is not %s", this.date, DATE_FORMAT));
        }
        return parsed;
    }
}
