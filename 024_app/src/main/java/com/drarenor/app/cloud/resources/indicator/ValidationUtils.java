/*
 * Static helpers that supply defaults for cloud and area, build area-specific table names, and
 * turn hour/minute settings into schedule strings after checking their ranges. An area that is
 * null or empty is treated as "prod", and "prod" maps to the bare table name.
 */
package com.drarenor.app.cloud.resources.indicator;

import com.drarenor.app.cloud.resources.indicator.exception.DWInvalidScheduleTimeException;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParams;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;

public class ValidationUtils {

    /**
     * A null or empty cloud falls back to UsageDataUtils.getCurrentCloud().
     */
    public static String getCloud(String cloud){
        return cloud == null || cloud.isEmpty() ? UsageDataUtils.getCurrentCloud() : cloud;
    }

    public static String getArea(CloudAreaQueryParams cloudAreaQueryParams) {
        return getArea(cloudAreaQueryParams.getArea());
    }

    public static String getArea(String area) {
        return area == null || area.isEmpty() ? "prod" : area;
    }

    /**
     * Example: ("stats_x", "dev") gives "stats_x_dev"; an area of null, "" or "PROD" returns
     * "stats_x" unchanged.
     */
    public static String getRealTableName(String tableName, String area) {
        String realArea = getArea(area);
        if ("prod".equalsIgnoreCase(realArea)) {
            return tableName;
        } else {
            return String.format("%s_%s", tableName, realArea);
        }
    }

    /**
     * Returns null only when both values are null; hour emptiness and range are checked before
     * minute. Example: hour 3, minute 5 gives "03,05,00".
     */
    public static String convertToCalculatorScheduleTimeFormat(String caption, Integer calculatorHour, Integer calculatorMinute) throws DWInvalidScheduleTimeException {
        boolean isHourEmpty = calculatorHour == null;
        boolean isMinuteEmpty = calculatorMinute == null;
        if( isHourEmpty && isMinuteEmpty )
            return null;
        if( isHourEmpty )
            DWInvalidScheduleTimeException.throwException(String.format("[%s] minute=%s , but hour is empty!",caption,calculatorMinute));
        if( 0 > calculatorHour || calculatorHour > 23 ){
            DWInvalidScheduleTimeException.throwException(String.format("[%s] hour=%s is invalid! not in 0-23!",caption,calculatorHour));
        }
        if( isMinuteEmpty ) {
            DWInvalidScheduleTimeException.throwException(String.format("[%s] default calculator hour=%s , but minute is empty!",caption,calculatorHour));
        }
        if( 0 > calculatorMinute || calculatorMinute > 59 ) {
            DWInvalidScheduleTimeException.throwException(String.format("[%s] minute=%s is invalid! not in 0-59!",caption,calculatorMinute));
        }
        return String.format("%02d,%02d,00",calculatorHour,calculatorMinute);
    }

    public static String convertToCollectorScheduleTimeFormat(String caption,Integer collectorMinute) throws DWInvalidScheduleTimeException {
        if( collectorMinute == null )
            return null;
        if( 0 > collectorMinute || collectorMinute > 59 ) {
            DWInvalidScheduleTimeException.throwException(String.format("[%s] collector minute=%s is invalid! not in 0-59!",caption,collectorMinute));
        }
        return String.format("*/1,%s,0",collectorMinute);
    }
}
