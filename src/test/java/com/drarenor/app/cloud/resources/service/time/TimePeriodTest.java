/*
 * Checks how time periods of usage-statistics queries are read from JSON through the program's
 * Gson. The setup runs the period deserializer of TimePeriodConfiguration and then takes the
 * shared Gson. The read helper wraps a period in the timePeriod field of UsageStatsQueryParams, so
 * each period is parsed inside its enclosing query object. The tests cover the bounds and SQL
 * condition of a month, a DateTimePeriod written out and read back, and the ways a period is
 * refused: some at parse time, some only when its bounds are asked for.
 */
package com.drarenor.app.cloud.resources.service.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.cloud.resources.configuration.TimePeriodConfiguration;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsQueryParams;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Time periods of the usage queries as the program reads them from JSON (the Gson registration of
 * TimePeriodConfiguration): their kinds, bounds, SQL conditions and the errors of a wrong period.
 */
class TimePeriodTest {

    /**
     * Shared by all tests; it is set once in register.
     */
    static Gson gson;

    @BeforeAll
    static void register() {
        // This runs before getGson on the next line, so the Gson taken there comes after the
        // period deserializer was set up.
        new TimePeriodConfiguration().timePeriodDeserializer();
        gson = DWGsonProvider.getGson();
    }

    static TimePeriod read(String timePeriodJson) {
        // Example: read("{\"type\":\"week\"}") parses {"timePeriod":{"type":"week"}} and returns
        // that field's value.
        return gson.fromJson("{\"timePeriod\":" + timePeriodJson + "}", UsageStatsQueryParams.class).getTimePeriod();
    }

    @Test
    void monthCoversItsDaysAndMatchesDateStringsOfTheMonth() {
        // February 2024 is a leap month, so it has 29 days.
        TimePeriod period = read("{\"type\":\"month\",\"year\":2024,\"month\":2}");
        YearMonthTimePeriod month = assertInstanceOf(YearMonthTimePeriod.class, period);
        assertEquals(29, month.getMaxDayOfMonth());
        // The pattern includes seconds to show that the end bound is the last second of the last
        // day, not midnight of the next month.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-02-01 00:00:00", sdf.format(period.getStartTime()));
        assertEquals("2024-02-29 23:59:59", sdf.format(period.getEndTime()));
        assertEquals(TimeGroup.Day, period.getDefaultGroup());

        // The condition on a date-string column is half-open. It runs from the first day of the
        // month up to the first day of the next month, written as yyyyMMdd, so 20240229 is inside
        // and 20240301 is outside.
        DWSqlInfo condition = period.parseDateStringCondition("usage_date");
        assertEquals("(usage_date >= ? AND usage_date < ?)", condition.getSql());
        assertEquals(Arrays.asList("20240201", "20240301"), condition.getParametersAsList());
    }

    @Test
    void periodSentToAnotherCloudIsReadBackAsTheSameKind() {
        UsageStatsQueryParams params = new UsageStatsQueryParams();
        DateTimePeriod day = new DateTimePeriod();
        day.setDate("20240315");
        day.setGroup(TimeGroup.Hour);
        params.setTimePeriod(day);

        // The period goes through toJson and fromJson. The type must survive that trip so the
        // value comes back as a DateTimePeriod and not just the base type, and the Hour grouping
        // must be kept too.
        TimePeriod readBack = gson.fromJson(gson.toJson(params), UsageStatsQueryParams.class).getTimePeriod();
        assertEquals("20240315", assertInstanceOf(DateTimePeriod.class, readBack).getDate());
        assertEquals(TimeGroup.Hour, readBack.getGroup());
    }

    @Test
    void wrongPeriodsAreRefused() {
        // An unknown type fails while parsing, and the message lists the four accepted type names.
        JsonParseException unknownType = assertThrows(JsonParseException.class, () -> read("{\"type\":\"week\"}"));
        assertTrue(unknownType.getMessage().contains("[date, dateRange, month, year]"), unknownType.getMessage());
        // A period with no type field is also refused while parsing, even though its date is
        // valid.
        assertThrows(JsonParseException.class, () -> read("{\"date\":\"20240315\"}"));

        // An impossible date (month 13, day 40) passes parsing and fails only when the start time
        // is computed.
        assertThrows(DWRuntimeException.class, () -> read("{\"type\":\"date\",\"date\":\"20241340\"}").getStartTime());
        // A date period with no date fails the same way, when its end time is asked for.
        assertThrows(DWRuntimeException.class, () -> read("{\"type\":\"date\"}").getEndTime());
        // A month outside 1..12 is refused when the period is built, not only when it is read from
        // JSON.
        assertThrows(DWRuntimeException.class, () -> TimePeriodUtils.createYearMonthTimePeriod(2024, 13));

        // The end (1000 ms after the epoch) comes before the start (2000 ms), so reading the start
        // time throws.
        RangeTimePeriod backwards = new RangeTimePeriod();
        backwards.setStartTime(new Date(2000));
        backwards.setEndTime(new Date(1000));
        assertThrows(DWRuntimeException.class, backwards::getStartTime);
    }
}
