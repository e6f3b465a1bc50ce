/*
 * Enriches query result rows, held either as DWDataRow objects or as plain maps, with derived
 * display columns. These cover indicator and parent indicator names, localized cloud, area and
 * unit names, product type, converted usage amounts and costs. attach walks a table or list and
 * applies one processor to each row in place. The processors are either static methods or
 * Consumers built by the get... factories, which capture the column names they read. Indicator
 * lookups go through a static UsageIndicatorManager that setManager must inject first; names come
 * from I18nUtils and ISVInfoProvider, and unit conversion from UsageUnitUtils.
 */
package com.drarenor.app.cloud.resources.service.utils;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.component.ProductType;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 对于查询出来的明细数据批量设置额外的信息
 */
public class   DataRowExtraInfoUtils {


    /**
     * Column keys read from and written to rows; callers use these same constants to read the
     * enriched columns.
     */
    public static final String COLUMN_RESOURCE_ID = "resourceId";
    public static final String COLUMN_RESOURCE_NAME = "resourceName";
    public static final String COLUMN_RESOURCE_TYPE = "resourceType";
    public static final String COLUMN_INDICATOR_ID = "indicatorId";
    public static final String COLUMN_INDICATOR_NAME = "indicatorName";
    public static final String COLUMN_PARENT_INDICATOR_ID = "parentIndicatorId";
    public static final String COLUMN_PARENT_INDICATOR_NAME = "parentIndicatorName";
    public static final String COLUMN_CLOUD = "cloud";
    public static final String COLUMN_CLOUD_NAME = "cloudName";
    public static final String COLUMN_CLOUD_ID_AND_NAME = "cloudIdAndName";
    public static final String COLUMN_AREA = "area";
    public static final String COLUMN_AREA_NAME = "areaName";
    public static final String COLUMN_AREA_ID_AND_NAME = "areaIdAndName";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_UNIT_NAME = "unitName";
    public static final String COLUMN_COST_DETAIL_URL = "costDetailUrl";
    public static final String COLUMN_VIRTUALLY = "virtually";




    /**
     * 指标管理器
     */
    private static UsageIndicatorManager manager;





    /**
     * Stores the manager in a static field shared by every caller; each indicator processor
     * dereferences it, so this must run before any of them.
     */
    public static void setManager(UsageIndicatorManager manager) {
        DataRowExtraInfoUtils.manager = manager;
    }

    /**
     * 附加首发设置
     * @param dataTable 数据表，将遍历一行一行一地进行初始
     * @param infoProcessor 处理方法
     */
    public static void attach(DWDataTable dataTable, Consumer<DWDataRow> infoProcessor) {
        // Applies the processor once to each row in table order, changing the rows in place.
        for (DWDataRow row : dataTable.getRows()) {
            infoProcessor.accept(row);
        }
    }

    /**
     * 附加首发设置
     * @param dataList 数据，将遍历一行一行一地进行初始
     * @param infoProcessor 处理方法
     */
    public static void attach(List<Map<String, Object>> dataList, Consumer<Map<String, Object>> infoProcessor) {
        // Map variant of attach; each map is changed in place by the processor.
        dataList.stream().forEach(item -> infoProcessor.accept(item));
    }


    /**
     * 获取指标名称设置
     * @return
     */
    public static Consumer<DWDataRow> getIndicatorNameProcessor() {
        // Returned as method references so they can be passed straight to attach.
        return DataRowExtraInfoUtils::attachIndicatorName;
    }

    /**
     * 获取云地区名称设置
     * @return
     */
    public static Consumer<DWDataRow> getCloudAreaNameProcessor() {
        return DataRowExtraInfoUtils::attachCloudAreaName;
    }



    /**
     * 设置指标名称及关联
     * @param row
     */
    public static void attachIndicatorName(DWDataRow row) {
        // 进行指标名称设置
        UsageIndicator indicator = manager.getIndicatorWhetherVirtually((String) row.get(COLUMN_INDICATOR_ID));
        // When no indicator is found these stay null but are still written below, so the name and
        // parent columns are set on every path. The virtual flag and cost URL are written only for
        // a found indicator, and the URL only when it is virtual.
        String indicatorName = null;
        String parentIndicatorId = null;
        String parentIndicatorName = null;
        if (indicator != null) {
            indicatorName = indicator.getName();
            if (indicator.getParent() != null) {
                parentIndicatorId = indicator.getParent().getId();
                parentIndicatorName = indicator.getParent().getName();
            }
            row.set(COLUMN_VIRTUALLY, indicator.isVirtually());
            if (indicator.isVirtually()) {
                row.set(COLUMN_COST_DETAIL_URL, indicator.getCostDetailUrl());
            }
        }
        row.set(COLUMN_INDICATOR_NAME, indicatorName);
        row.set(COLUMN_PARENT_INDICATOR_ID, parentIndicatorId);
        row.set(COLUMN_PARENT_INDICATOR_NAME, parentIndicatorName);
    }

    /**
     * 设置云地区名称
     * @param row
     */
    public static void attachCloudAreaName(DWDataRow row) {
        // 进行云名称设置
        final String cloud = (String) row.get("cloud");
        final String area = (String) row.get("area");
        // A missing cloud or area yields an empty name, yet the combined column still appends the
        // raw id, so a null cloud gives "(null)". A name N with id c gives "N(c)".
        final String cloudName = cloud == null ? "" : I18nUtils.getCloudI18nName(cloud);
        final String areaName = area == null ? "" : I18nUtils.getAreaI18nName(area);
        row.set(COLUMN_CLOUD_NAME, cloudName);
        row.set(COLUMN_CLOUD_ID_AND_NAME, cloudName + "(" + cloud + ")");
        // 进行地区名称设置
        row.set(COLUMN_AREA_NAME, areaName);
        row.set(COLUMN_AREA_ID_AND_NAME, areaName + "(" + area + ")");
    }

    /**
     * 设置单位名称
     * @param row
     */
    public static void attachUnitName(DWDataRow row) {
        // unitName is written as null when the row has no unit.
        final String unit = (String) row.get("unit");
        String unitName = null;
        if (unit != null) {
            unitName = I18nUtils.getUsageUnitName(unit);
        }
        row.set("unitName", unitName);
    }


    /**
     * 设置指标名称
     * @param row
     */
    public static void attachIndicatorNameInMap(Map<String, Object> row) {
        // 进行指标名称设置
        UsageIndicator indicator = manager.getIndicatorWhetherVirtually((String) row.get(COLUMN_INDICATOR_ID));
        // Same logic as attachIndicatorName, but written with put on a plain map.
        String indicatorName = null;
        String parentIndicatorId = null;
        String parentIndicatorName = null;
        if (indicator != null) {
            indicatorName = indicator.getName();
            if (indicator.getParent() != null) {
                parentIndicatorId = indicator.getParent().getId();
                parentIndicatorName = indicator.getParent().getName();
            }
            row.put(COLUMN_VIRTUALLY, indicator.isVirtually());
            if (indicator.isVirtually()) {
                row.put(COLUMN_COST_DETAIL_URL, indicator.getCostDetailUrl());
            }
        }
        row.put(COLUMN_INDICATOR_NAME, indicatorName);
        row.put(COLUMN_PARENT_INDICATOR_ID, parentIndicatorId);
        row.put(COLUMN_PARENT_INDICATOR_NAME, parentIndicatorName);
    }

    public static void attachResourceNameInMap(Map<String, Object> row) {
        // The resource type must be a non-null Integer, since it is unboxed here. Type 1 is
        // labelled "API"; types 2 and 3 look up resourceId as an indicator id; any other type
        // leaves the row unchanged.
        int resourceType = (int) row.get(COLUMN_RESOURCE_TYPE);
        switch (resourceType) {
            case 1: {
                row.put("resourceTypeName", "API");
                break;
            }
            case 2:
            case 3: {
                // 进行指标名称设置
                UsageIndicator indicator = manager.getIndicatorWhetherVirtually((String) row.get(COLUMN_RESOURCE_ID));
                String indicatorName = null;
                String parentIndicatorId = null;
                String parentIndicatorName = null;
                if (indicator != null) {
                    indicatorName = indicator.getName();
                    if (indicator.getParent() != null) {
                        parentIndicatorId = indicator.getParent().getId();
                        parentIndicatorName = indicator.getParent().getName();
                    }
                    row.put(COLUMN_VIRTUALLY, indicator.isVirtually());
                    if (indicator.isVirtually()) {
                        row.put(COLUMN_COST_DETAIL_URL, indicator.getCostDetailUrl());
                    }
                }
                // This branch writes the type label, the parent indicator id and name, and, for a
                // found indicator, the virtual flag and cost URL.
                row.put("resourceTypeName", "资源指标");
                row.put(COLUMN_PARENT_INDICATOR_ID, parentIndicatorId);
                row.put(COLUMN_PARENT_INDICATOR_NAME, parentIndicatorName);
                break;
            }
        }
    }

    /**
     * 转换字段名称
     * @param row
     * @param sourceName
     * @param targetName
     */
    public static void convertColumnName(Map<String, Object> row, String sourceName, String targetName) {
        // A null target deletes the source column. Otherwise the value moves only when the source
        // key exists, so renaming an absent column adds nothing. A target equal to the source ends
        // with the column removed, because the remove follows the put.
        if (targetName == null) {
            row.remove(sourceName);
        } else {
            if (row.containsKey(sourceName)) {
                row.put(targetName, row.get(sourceName));
                row.remove(sourceName);
            }
        }
    }


    /**
     * 设置云地区名称
     * @param row
     */
    public static void attachCloudAreaNameInMap(Map<String, Object> row) {
        // 进行云名称设置
        final String cloud = (String) row.get("cloud");
        // Unlike the DWDataRow version, this sets only the two name columns and not the combined
        // id-and-name columns.
        final String area = (String) row.get("area");
        final String cloudName = cloud == null ? "" : I18nUtils.getCloudI18nName(cloud);
        final String areaName = area == null ? "" : I18nUtils.getAreaI18nName(area);
        row.put(COLUMN_CLOUD_NAME, cloudName);
        // 进行地区名称设置
        row.put(COLUMN_AREA_NAME, areaName);
    }

    /**
     * 设置单位名称
     * @param row
     */
    public static void attachUnitNameInMap(Map<String, Object> row) {
        // Map version of attachUnitName; unitName is put as null when no unit is present.
        final String unit = (String) row.get("unit");
        String unitName = null;
        if (unit != null) {
            unitName = I18nUtils.getUsageUnitName(unit);
        }
        row.put("unitName", unitName);
    }

    /**
     * 设置产品类型信息
     * @param row
     */
    public static void attachProductTypeInMap(Map<String, Object> row) {
        // An empty or missing appId, or one with no known product type, puts both product columns
        // as null.
        final String appId = (String) row.get("appId");
        final String productTypeCode, productTypeName;
        if (!StringUtils.isEmpty(appId)) {
            final ProductType productType = ISVInfoProvider.getInstance().getProductType(appId);
            if (productType != null) {
                productTypeCode = productType.getCode();
                productTypeName = productType.getName();
            } else {
                productTypeCode = null;
                productTypeName = null;
            }
        } else {
            productTypeCode = null;
            productTypeName = null;
        }
        row.put("productTypeCode", productTypeCode);
        row.put("productTypeName", productTypeName);
    }

    /**
     * 设置指定字段名称的单位处理
     * @param sourceName 原字段名，会增加格式化名称到新字段
     * @return
     */
    public static Consumer<Map<String, Object>> getAttachUnitNameWithSpecificSourceName(String sourceName) {
        // Checked once, when the consumer is built, rather than on each row.
        Objects.requireNonNull(sourceName);

        return (row) -> {
            final String unit = (String) row.get(sourceName);
            String unitName = null;
            if (unit != null) {
                unitName = I18nUtils.getUsageUnitName(unit);
            }
            // The output key is the source name plus "Name", so a source column "chargeUnit" fills
            // "chargeUnitName".
            row.put(String.format("%sName", sourceName), unitName);
        };
    }

    /**
     * 获取售卖数量
     * @param needChange 是否需要单位转换
     * @param chargeUnitName 收费单位名称
     * @param usageAmountUnitName 使用量单位名称
     * @return
     */
    public static Consumer<Map<String, Object>> getSellUsageAmount(boolean needChange, String chargeUnitName, String usageAmountUnitName) {
        // The captured column names tell which row keys hold the charge and usage units. A null
        // row is skipped and nothing is put.
        return row -> {
            Object sellUsageAmount;
            sellUsageAmount = 0;
            if (row != null) {
                if (needChange) {
                    String chargeUnit = (String) row.get(chargeUnitName);
                    String usageUnit = (String) row.get(usageAmountUnitName);

                    // Units that cannot be converted store -1 as the sell amount, so they stay
                    // apart from real amounts.
                    if (!UsageUnitUtils.canConvert(chargeUnit, usageUnit)) {
                        sellUsageAmount = new BigDecimal(-1);
                    } else {
                        // An existing oldUsageAmount takes priority over the standard usage amount
                        // column as the source value.
                        Object oldUnitAmount = row.get("oldUsageAmount");
                        Object value = oldUnitAmount == null ? row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT) : oldUnitAmount;
                        BigDecimal amount;
                        // Normalizes the amount to BigDecimal: a BigDecimal is used as is, a Long
                        // converts exactly, and anything else is parsed from toString, so an
                        // Integer 5 becomes 5.
                        if (value instanceof BigDecimal) {
                            amount = (BigDecimal)value;
                        } else if (value instanceof Long) {
                            amount = new BigDecimal((Long) value);
                        } else {
                            amount = new BigDecimal(value.toString());
                        }
                        // Converts the amount from the usage unit into the charge unit.
                        sellUsageAmount = UsageUnitUtils.convertAmount(usageUnit, amount, chargeUnit);
                    }

                } else {
                    // Without conversion, the raw usage amount is copied as is.
                    sellUsageAmount = row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
                }
                row.put("sellUsageAmount", sellUsageAmount);
            }
        };
    }

    /**
     * 设置费用信息（按单位换算后的用量计算）
     * @param chargeUnitName 收费单位名称
     * @param usageAmountUnitName 使用量单位名称
     * @return
     */
    public static Consumer<DWDataRow> getAttachCostInfoConsumer(String chargeUnitName,
                                                                String usageAmountUnitName,
                                                                String unitCostName) {
        // Works out cost from the amount converted into the charge unit times the unit cost read
        // from unitCostName.
        return row -> {
            Object cost;
            cost = 0;
            if (row != null) {
                String chargeUnit = (String) row.get(chargeUnitName);
                String usageUnit = (String) row.get(usageAmountUnitName);
                BigDecimal unitCostBigDecimal = (BigDecimal)row.get(unitCostName);
                // Units that cannot be converted mark the cost as -1.
                if (!UsageUnitUtils.canConvert(chargeUnit, usageUnit)) {
                    cost = new BigDecimal(-1);
                } else {
                    Object oldUnitAmount = row.get("oldUsageAmount");
                    Object value = oldUnitAmount == null ? row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT) : oldUnitAmount;
                    BigDecimal amount;
                    if (value instanceof BigDecimal) {
                        amount = (BigDecimal)value;
                    } else if (value instanceof Long) {
                        amount = new BigDecimal((Long) value);
                    } else {
                        amount = new BigDecimal(value.toString());
                    }

                    BigDecimal chargeAmount = UsageUnitUtils.convertAmount(usageUnit, amount, chargeUnit);
                    // The product is rounded to two decimals with HALF_UP: 3 units at 0.125 give
                    // 0.375, which becomes 0.38.
                    cost = chargeAmount.multiply(unitCostBigDecimal)
                            .setScale(2, RoundingMode.HALF_UP);
                }
            }
            row.set("cost", cost);
        };
    }

    /**
     * 设置费用信息（按租户类型选择成本价或售价），已有费用时不处理
     * @return
     */
    public static Consumer<DWDataRow> getAttachCostInfoConsumer(String unitCostName,
                                                                String unitSell) {
        return row -> {
            Object cost;
            cost = 0;
            if (row != null) {
                // A row that already has a cost keeps it, so running this after the unit-converted
                // cost consumer does not overwrite that result.
                if (row.get("cost") != null) {
                    return;
                }
                // 租户类型
                int tenantType = (int) row.get("tenantType");
                // The unit cost and unit sell price must be BigDecimal. Unlike the unit-converted
                // consumer, the amount here comes only from the standard usage column, with no
                // oldUsageAmount fallback and no unit conversion.
                BigDecimal unitCostBigDecimal = (BigDecimal) row.get(unitCostName);
                BigDecimal unitSellBigDecimal = (BigDecimal) row.get(unitSell);
                Object value = row.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);
                BigDecimal amount;
                if (value instanceof BigDecimal) {
                    amount = (BigDecimal)value;
                } else if (value instanceof Long) {
                    amount = new BigDecimal((Long) value);
                } else {
                    amount = new BigDecimal(value.toString());
                }

                // tenantType must be a non-null Integer. Value 1 prices the usage at unit cost and
                // any other value at unit sell price, both rounded to two decimals HALF_UP.
                if (tenantType == 1) {

                    cost = amount.multiply(unitCostBigDecimal)
                            .setScale(2, RoundingMode.HALF_UP);
                } else {

                    cost = amount.multiply(unitSellBigDecimal)
                            .setScale(2, RoundingMode.HALF_UP);
                }
                row.set("cost", cost);
            }
        };
    }
}
