/*
 * Reads and maintains per-tenant monthly cost settings in crusc_isv_cost_management, with rows
 * keyed by tenant, year, month, indicator, cloud and area. Every public method first checks
 * operations-staff authority and runs its DAO calls with multi-tenant filtering switched off.
 * getList and getYearMonthIndicatorList build their filter through createQueryInfo and attach
 * indicator or cloud/area names to the rows; getList also appends the month's distinct
 * virtual-usage combinations. putYearMonthIndicatorList rebuilds one month's indicator settings in
 * a single transaction. Using buildUpdateRow, it compares the stored rows with each requested
 * indicator's supported areas from UsageIndicatorManager, collects deletes, charge-unit updates
 * and inserts in a fresh data set, and runs them with deletes first. put executes a data set built
 * by the caller.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.indicator.IndicatorCloudAreaInfo;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVCostManagementService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVCostYearMonthIndicatorUpdateParams;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("OMISVCostManagementServiceImpl")
public class OMISVCostManagementServiceImpl implements IOMISVCostManagementService {

    @Autowired
    private DWDao dao;

    /**
     * Provides the UsageIndicator definitions, including the clouds and areas each indicator
     * supports, with their charge units and unit costs.
     */
    @Autowired
    private UsageIndicatorManager manager;

    private static Log log = LogFactory.getLog(OMISVCostManagementServiceImpl.class);

    private static final String TABLE_ISV_COST_MANAGEMENT = "crusc_isv_cost_management";
    /**
     * The virtual-usage details table is read only in getVirtuallyList.
     */
    public static final String VIRTUALLY_USAGE_DETAILS_TABLE = "crusc_cost_accounting_virtually_usage_details";

    public static final String COLUMN_ISV = "isv";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_MONTH = "month";
    public static final String COLUMN_CHARGE_UNIT = "chargeUnit";
    public static final String COLUMN_UNIT_COST = "unitCost";
    public static final String COLUMN_UNIT_SELL = "unitSell";
    public static final String COLUMN_CLOUD = "cloud";
    public static final String COLUMN_CLOUD_NAME = "cloudName";
    public static final String COLUMN_AREA = "area";
    public static final String COLUMN_AREA_NAME = "areaName";
    public static final String COLUMN_INDICATOR_ID = "indicatorId";
    public static final String COLUMN_INDICATOR_NAME = "indicatorName";

    @Override
    public DWServiceResult getList(CloudAreaISVCostQueryParams params) throws Exception {
        //驗證是否為維運人員
        AuthorizationUtils.checkDrarenorUserAuthority();

        // Passing false makes isv optional here; createQueryInfo adds the isv filter only when one
        // is given.
        DWQueryInfo queryInfo = this.createQueryInfo(params, false);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);//關閉多租戶
        DWDataSet dataSet = this.dao.select(queryInfo, option);

        DWDataTable dataTable = dataSet.getTables().getPrimaryTable();
        //add one month virtually usage
        dataTable.newRows(this.getVirtuallyList(params));

        // Indicator names are attached first and cloud/area names second. attach runs the combined
        // processor over the table's rows, including the appended virtual-usage rows.
        Consumer<DWDataRow> processor = DataRowExtraInfoUtils.getIndicatorNameProcessor()
                .andThen(DataRowExtraInfoUtils.getCloudAreaNameProcessor());
        DataRowExtraInfoUtils.attach(dataTable, processor);

        return DWServiceResultBuilder.build(dataSet);
    }

    /**
     * 查詢虛量計算明細中該租戶單月的雲、區域、計價單位與指標組合
     */
    private List<Map<String, Object>> getVirtuallyList(CloudAreaISVCostQueryParams params) {

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);//關閉多租戶

        // Grouping by every selected column works as a DISTINCT over those combinations.
        String sql = "select year , month , isv , cloud , area , chargeUnit , indicatorId "
                + " from " + VIRTUALLY_USAGE_DETAILS_TABLE
                + " where year = ? and month = ? and isv = ? group by year , month , isv , cloud , area , chargeUnit , indicatorId";

        // Year and month are converted with Integer.valueOf before binding. A null isv binds SQL
        // NULL, and "isv = NULL" matches no row, so without an isv nothing is appended.
        return this.dao.select(option, sql, new Object[]{Integer.valueOf(params.getYear()), Integer.valueOf(params.getMonth()), params.getISV()});
    }

    /**
     * 取得依據租戶,年,月的組以指標做分類查詢
     * @param params 租戶,年,月參數
     * @return 數據集結果依據租戶,年,月的組以指標做分類
     * @throws Exception 查詢過程拋出的異常
     */
    @Override
    public DWServiceResult getYearMonthIndicatorList(@NotNull @Valid CloudAreaISVCostQueryParams params) throws Exception {
        //驗證是否為維運人員
        AuthorizationUtils.checkDrarenorUserAuthority();

        DWQueryInfo queryInfo = this.createQueryInfo(params, true);
        // Distinct over tenant, year, month and indicatorId gives one row per indicator configured
        // for that tenant month, whatever its clouds and areas.
        queryInfo.setDistinct(true).addSelectField(new String[]{COLUMN_ISV, COLUMN_YEAR, COLUMN_MONTH, COLUMN_INDICATOR_ID});

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);//不帶tenantId查詢
        DWDataSet result = this.dao.select(queryInfo, option);

        DWDataTable datatable = result.getTables().getPrimaryTable();
        DataRowExtraInfoUtils.attach(datatable, DataRowExtraInfoUtils.getIndicatorNameProcessor());

        return DWServiceResultBuilder.build(result);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWServiceResult putYearMonthIndicatorList(@NotNull @Valid ISVCostYearMonthIndicatorUpdateParams params) throws Exception {
        //驗證是否為維運人員
        AuthorizationUtils.checkDrarenorUserAuthority();

        // isv is required here; a null isv stops the call with DWArgumentException before anything
        // is read or written.
        DWQueryInfo queryInfo = this.createQueryInfo(params, true);
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);//不帶tenantId查詢
        DWDataSet dataSet = this.dao.select(queryInfo, option);

        Map<String, List<DWDataRow>> oldIndicatorDataMap = new HashMap<>();
        for (DWDataRow row : dataSet.getTables().getPrimaryTable().getRows()) {
            // Groups the month's stored rows by indicator, so each indicator's old cloud/area rows
            // can be matched against its current support list.
            List<DWDataRow> oldDataList = oldIndicatorDataMap.computeIfAbsent(row.get("indicatorId"), id -> new ArrayList<DWDataRow>());
            oldDataList.add(row);
        }
        Set<String> indicatorIdList = params.getIndicatorIdList();
        DWDataSet mergedDataSet = new DWDataSet();
        DWDataTable costDataTable = mergedDataSet.newTable(TABLE_ISV_COST_MANAGEMENT);
        for (String updateIndicatorId : indicatorIdList) {
            // Removing the entry means the map ends up holding only indicators that are absent
            // from the request, and those are deleted below. An unknown indicator id was also
            // removed here, so its stored rows are neither changed nor deleted.
            List<DWDataRow> oldDataList = oldIndicatorDataMap.remove(updateIndicatorId);
            UsageIndicator indicator = this.manager.get(updateIndicatorId);
            if (indicator == null) {
                log.warn(String.format("putYearMonthIndicatorList -> update indicator id=%s is not exist!", updateIndicatorId));
                continue;
            }
            this.buildUpdateRow(costDataTable, params, indicator, oldDataList);

        }
        //刪除已存在的單月指標資料中,未配置指標的數據
        oldIndicatorDataMap.values().stream().forEach((removeList) -> {
            // Each leftover stored row is copied into the merged table and marked for deletion.
            removeList.stream().forEach(r -> costDataTable.newRow(r.getData()).delete());
        });
        // Delete statements run ahead of the inserts and updates in the merged data set.
        option.setSqlOrderTypeOfExecution(DWSQLOptionsBuilder.SQL_ORDER_TYPE_DELETE_HIGH_PRIORITY);
        Object result = this.dao.execute(mergedDataSet, option);
        return DWServiceResultBuilder.build(result);
    }


    /**
     * Two passes over one indicator. First, each stored row is deleted when its cloud or area is
     * no longer supported or isOnlyCurrentCloud/isOnlyCurrentArea returns true for it; it is
     * updated when the supported charge unit differs, and otherwise left alone. Second, each
     * supported, non-excluded cloud/area not matched in the first pass is inserted. Example:
     * support C1 with areas A1 and A2, stored rows C1/a1 with the same unit and C9/A1. Then C9/A1
     * is deleted, C1/a1 is kept and C1/A2 is inserted.
     */
    private void buildUpdateRow(DWDataTable table, ISVCostYearMonthIndicatorUpdateParams params, UsageIndicator indicator, List<DWDataRow> oldDataList) {
        Map<String, Set<IndicatorCloudAreaInfo>> supportedAreaMap = indicator.getSupportAreaMap();
        if (oldDataList == null) {
            // With no stored rows for this indicator, the first pass is skipped and every
            // supported cloud/area that is not excluded is inserted.
            oldDataList = Collections.emptyList();
        }
        Set<String> matchedCurrentSupportAreaSet = new HashSet<>();
        String cacheKeyFormat = "[%s].[%s]";
        //先讓既有設定與最新設定做比較
        for (DWDataRow oldRow : oldDataList) {
            String cloud = (String) oldRow.get("cloud");
            Set<IndicatorCloudAreaInfo> cloudInfoSet = supportedAreaMap.get(oldRow.get("cloud"));
            if (cloudInfoSet == null || params.isOnlyCurrentCloud(cloud)) {
                table.newRow(oldRow.getData()).delete();
                continue;
            }
            String area = (String) oldRow.get("area");
            String finalArea = area;
            // Areas match case-insensitively, so stored "a1" matches supported "A1".
            IndicatorCloudAreaInfo currentInfo = cloudInfoSet.stream().filter(i -> i.getArea().equalsIgnoreCase(finalArea)).findFirst().orElse(null);
            if (currentInfo == null || params.isOnlyCurrentArea(area)) {
                table.newRow(oldRow.getData()).delete();
                continue;
            }
            // The key uses the supported area's spelling, so the second pass finds it: stored
            // C1/a1 records "[C1].[A1]".
            matchedCurrentSupportAreaSet.add(String.format(cacheKeyFormat, cloud, currentInfo.getArea()));
            // A matching charge unit, compared case-insensitively, needs no write; otherwise the
            // copied row gets the new unit and state "U" for update.
            if (currentInfo.getChargeUnit() != null && currentInfo.getChargeUnit().equalsIgnoreCase((String) oldRow.get("chargeUnit"))) {
                continue;
            }
            //計價單位有變化，則需更新
            table.newRow(oldRow.getData()).set("chargeUnit", currentInfo.getChargeUnit()).set("$state", "U");

        }
        //再用最新設定補上目前指標沒有的
        for (Map.Entry<String, Set<IndicatorCloudAreaInfo>> item : supportedAreaMap.entrySet()) {
            // Clouds and areas excluded by the request are never re-inserted, so their old rows
            // only disappear.
            if (params.isOnlyCurrentCloud(item.getKey())) {
                continue;
            }
            item.getValue().forEach(cloudAreaInfo -> {
                if (params.isOnlyCurrentArea(cloudAreaInfo.getArea())) {
                    return;
                }

                String key = String.format(cacheKeyFormat, item.getKey(), cloudAreaInfo.getArea());
                if (!matchedCurrentSupportAreaSet.contains(key)) {
                    // New rows take their unitCost and chargeUnit defaults from the indicator's
                    // cloud/area info; unitSell is not set.
                    table.newRow()
                            .set(COLUMN_ISV, params.getISV())
                            .set(COLUMN_YEAR, params.getYear())
                            .set(COLUMN_MONTH, params.getMonth())
                            .set(COLUMN_INDICATOR_ID, indicator.getId())
                            .set(COLUMN_CLOUD, item.getKey())
                            .set(COLUMN_AREA, cloudAreaInfo.getArea())
                            .set(COLUMN_UNIT_COST, cloudAreaInfo.getUnitCost())
                            .set(COLUMN_CHARGE_UNIT, cloudAreaInfo.getChargeUnit());
                }
            });

        }
    }


    @Override
    public DWServiceResult put(DWDataSet dataSet) throws Exception {
        //驗證是否為維運人員
        AuthorizationUtils.checkDrarenorUserAuthority();

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // The DAO performs whatever inserts, updates or deletes the caller's row states ask for,
        // with no further checks in this method.
        Object result = this.dao.execute(dataSet, option);//put execute
        return DWServiceResultBuilder.build(result);
    }


    /**
     * When isvRequired is true a null isv throws DWArgumentException. Otherwise the isv filter is
     * added only when present. Year and month are always equality filters.
     */
    private DWQueryInfo createQueryInfo(CloudAreaISVCostQueryParams params, boolean isvRequired) throws Exception {
        if (isvRequired && params.getISV() == null) {
            throw new DWArgumentException(COLUMN_ISV, "isv is null!");
        }
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_ISV_COST_MANAGEMENT);
        if (isvRequired || params.getISV() != null) {
            queryInfo.addEqualInfo(COLUMN_ISV, params.getISV());
        }

        queryInfo.addEqualInfo(COLUMN_YEAR, params.getYear());
        queryInfo.addEqualInfo(COLUMN_MONTH, params.getMonth());
        return queryInfo;
    }
}
