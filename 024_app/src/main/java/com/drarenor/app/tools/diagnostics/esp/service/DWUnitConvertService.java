/*
 * Rescales storage-usage rows in place. For each row whose indicatorUnit is byte or kilobyte, the
 * usage amount moves to the largest unit it reaches in steps of 1024. The original unit, unit name
 * and amount are saved under the old* columns, and the new unit becomes both unit and unit name.
 * Rows in any other unit, or with a null unit, are left untouched.
 */
package com.drarenor.app.tools.diagnostics.esp.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public final class DWUnitConvertService {
    // 正式的儲存空間單位，使用完整單字，不是縮寫。
    public static final String UNIT_BYTE = "byte";
    public static final String UNIT_KILOBYTE = "kilobyte";
    public static final String UNIT_MEGABYTE = "megabyte";
    public static final String UNIT_GIGABYTE = "gigabyte";

    // 跟儲存空間單位相關的欄位名稱
    public static final String COLUMN_INDICATOR_UNIT = "indicatorUnit";
    public static final String COLUMN_INDICATOR_UNIT_NAME = "indicatorUnitName";
    public static final String COLUMN_OLD_INDICATOR_UNIT = "oldIndicatorUnit";
    public static final String COLUMN_OLD_INDICATOR_UNIT_NAME = "oldIndicatorUnitName";
    public static final String COLUMN_OLD_USAGE_AMOUNT = "oldUsageAmount";

    // 儲存空間用量欄位，預設為通用欄位，可視需要變更。
    public static String COLUMN_NAME_USAGE_AMOUNT = "usageAmount";

    /**
     * A null list is a no-op; each row map is changed in place, so it has to be mutable.
     */
    public static void convertUnitAndAmountValue(List<Map<String, Object>> orgDataList) {
        if (orgDataList == null) {
            return;
        }

        for(Map<String, Object> row : orgDataList) {
            String unit = (String) row.get(COLUMN_INDICATOR_UNIT);
            // The match ignores case, and the original casing is what gets copied into the
            // old-unit column.
            if("byte".equalsIgnoreCase(unit) || "kilobyte".equalsIgnoreCase(unit)) {
                // 數值結果大且單位為 byte 或 kilobyte 時，自動轉換單位和數值。
                convertByte(row, unit);
            }
        }
    }

    private static void convertByte(Map<String, Object> row, String unit) {
        Object value = row.get(COLUMN_NAME_USAGE_AMOUNT);
        if (value == null) {
            // 參數數值為空時不做轉換。
            return;
        }

        BigDecimal amount = null;
        if (value instanceof BigDecimal) {
            amount = (BigDecimal) value;
        } else if (value instanceof Long) {
            // A Long converts exactly; any other type goes through toString, so a non-numeric
            // value throws NumberFormatException and stops the rest of the list.
            amount = new BigDecimal((Long)value);
        } else {
            amount = new BigDecimal( value.toString() );
        }

        String newUnit = null;
        BigDecimal divisor = null;

        if ( "byte".equalsIgnoreCase(unit) ) {
            BigDecimal oneKBtoBytes = new BigDecimal("1024");
            BigDecimal oneMBtoBytes = new BigDecimal("1048576");
            BigDecimal oneGBtoBytes = new BigDecimal("1073741824");
            // compareTo != -1 means amount >= threshold; for example, 1536 bytes is at least 1024
            // but below 1048576, so it becomes kilobyte with divisor 1024.
            if ( amount.compareTo(oneKBtoBytes) != -1 )  {
                if ( amount.compareTo(oneMBtoBytes) != -1 )  {
                    if ( amount.compareTo(oneGBtoBytes) != -1 )  {
                        newUnit = UNIT_GIGABYTE;
                        divisor = oneGBtoBytes;
                    } else {
                        newUnit = UNIT_MEGABYTE;
                        divisor = oneMBtoBytes;
                    }
                } else {
                    newUnit = UNIT_KILOBYTE;
                    divisor = oneKBtoBytes;
                }
            }
        } else if ( "kilobyte".equalsIgnoreCase(unit) ) {
            BigDecimal oneMBtoKB = new BigDecimal("1024");
            BigDecimal oneGBtoKB = new BigDecimal("1048576");
            // Thresholds here are in kilobytes: 2097152 KB reaches 1048576 and becomes gigabyte,
            // while 500 KB keeps its unit.
            if ( amount.compareTo(oneMBtoKB) != -1 )  {
                if ( amount.compareTo(oneGBtoKB) != -1 )  {
                    newUnit = UNIT_GIGABYTE;
                    divisor = oneGBtoKB;
                } else {
                    newUnit = UNIT_MEGABYTE;
                    divisor = oneMBtoKB;
                }
            }
        }

        // newUnit stays null when the amount is below the first threshold; then no old* columns
        // are written, and only the unit name is overwritten with the unit string.
        if (newUnit != null) {
            row.put(COLUMN_OLD_INDICATOR_UNIT, unit);
            row.put(COLUMN_OLD_INDICATOR_UNIT_NAME, row.get(COLUMN_INDICATOR_UNIT_NAME));
            row.put(COLUMN_OLD_USAGE_AMOUNT, amount);

            // The result keeps two decimal places, rounded half up: 1536 / 1024 gives 1.50, and
            // 1500 / 1024 gives 1.46.
            BigDecimal newUsageAmount = amount.divide(divisor, 2, BigDecimal.ROUND_HALF_UP);
            row.put(COLUMN_INDICATOR_UNIT, newUnit);    // 等同單位名稱
            row.put(COLUMN_NAME_USAGE_AMOUNT, newUsageAmount);
            row.put(COLUMN_INDICATOR_UNIT_NAME, newUnit);
        } else {
            // 沒有更換新的單位時，將舊單位名稱代入新名稱欄位，代表是單位是合理的。
            row.put(COLUMN_INDICATOR_UNIT_NAME, unit);
        }
    }
}
