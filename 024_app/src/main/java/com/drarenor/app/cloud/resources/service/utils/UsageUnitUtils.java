package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.cloud.resources.indicator.UsageUnit;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 计价单位转换工具
 * 实作数量转换
 */
public final class UsageUnitUtils {


    /**
     * A單位 可以轉為 B單位
     *
     * @param source
     * @param target
     * @return
     */
    public static boolean canConvert(String source, String target) {
        // Null units throw here, while convertAmount instead returns the amount unchanged.
        Objects.requireNonNull(source);
        Objects.requireNonNull(target);

        //單位如果相同可以轉換
        if (source.equalsIgnoreCase(target))
            return true;

        //查詢單位的群組
        final String sourceKey = lookupUnitKey(source);
        final String targetKey = lookupUnitKey(target);

        //查不到==不是必須轉換單位 || key不相同==無法轉換
        return ((sourceKey != null && targetKey != null) && sourceKey.equalsIgnoreCase(targetKey));
    }

    /**
     * 使用計價單位的金額,轉為其他計價單位的金額
     *
     * @param source       來源單位
     * @param sourceAmount 來源數量
     * @param target       轉換單位
     * @return 轉換後數量
     */
    public static BigDecimal convertAmount(String source, BigDecimal sourceAmount, String target) {
        //單位沒資料 || 原料單位沒資料 || 轉換單位相同 跳過
        if (source == null || target == null || source.equalsIgnoreCase(target))
            return sourceAmount;

        // When a unit is unknown, the groups differ, or either unit is not found in the chain, the
        // amount is returned unchanged.
        BigDecimal targetAmount = sourceAmount;
        //取得儲存在key裡面計算單位資料,如果有key進行單位遞增      byte -> k -> m -> g
        String key = lookupUnitKey(source);
        if (key != null) {
            boolean f1 = false;//是否找到原始單位
            boolean f2 = false;//是否找到目標單位
            boolean convertUp = false;//源單位是往上呢?還是往下呢?
            // This is the product of the multipliers from the first unit found up to, but not
            // including, the second; for example k to g is 1024*1024.
            int convertMultiplier = 1;//記錄轉換基數 (byte -> 2000k) 記錄 1024

            List<UsageUnit> list = UsageUnit.getUnitMap().get(key);

            //取得源單位到目標單位的整個單位鏈 k -> g 會是 {k,m,g} 3個單位
            for (UsageUnit unit : list) {

                //紀錄原始單位用於反轉定義時使用
                if (!f1 && unit.getName().equalsIgnoreCase(source)) {
                    f1 = true;
                    //先發現source == 源單位是1-1模式 (100k -> 2m) 從較小的單位轉大單位
                    if (!f2) {
                        convertUp = true;
                    }
                }

                //紀錄目標單位,從這裡不進行乘除
                if (!f2 && unit.getName().equalsIgnoreCase(target))
                    f2 = true;

                //源單位與目標單位都有被記錄到.  迴圈可以中止了
                if (f1 && f2)
                    break;

                //進行單位乘除
                if (f2 || f1) {
                    convertMultiplier *= unit.getMultiplier();
                }
            }

            //找到源單位與目標單位進行轉換
            if (f1 && f2) {
                if (convertUp) {
                    //例如 2024k -> M 就是 / 1024
                    targetAmount = sourceAmount.divide(new BigDecimal(convertMultiplier), 0, BigDecimal.ROUND_HALF_UP);
                } else {
                    //例如1M -> k 就是 * 1024 不考慮小數點,直接0
                    targetAmount = sourceAmount.multiply(new BigDecimal(convertMultiplier)).setScale(0, BigDecimal.ROUND_HALF_UP);
                }
            }
        }
        return targetAmount;
    }

    /**
     * 查詢此單位在key,value對應 Map 的key
     * 單位沒有在集合當中 , 代表無法轉換
     *
     * @param unitName
     * @return
     */
    public static String lookupUnitKey(String unitName) {

        //空值 沒意義 沒key
        if (unitName == null || unitName.isEmpty())
            return null;

        String key = null;
        Map<String, List<UsageUnit>> unitMap = UsageUnit.getUnitMap();
        for (Map.Entry<String, List<UsageUnit>> item : unitMap.entrySet()) {
            //filter中改為anyMatch會有兩個流程 中間操作apply,結束操作apply
            if (item.getValue().stream().filter((unit) -> unit.getName().equals(unitName)).anyMatch((unit) -> unit.getName().equals(unitName))) {
                key = item.getKey();
                break;
            }
        }

        return key;
    }

    /**
     * 查詢單位順序 multiplier轉換基數
     *
     * @param unitName
     * @return
     */
    public static List<String> getSeriesList(String unitName) {
        String lookupKey = lookupUnitKey(unitName);
        if (lookupKey != null) {
            List<UsageUnit> list = UsageUnit.getUnitMap().get(lookupKey);
            // The list keeps the group's stored order, which convertAmount depends on as the
            // small-to-large chain.
            return list.stream().map((i) -> i.getName()).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
