/*
 * Runs month-end cost accounting for an ISV's cloud usage: a master record per isv, year and
 * month, cloud-detail rows under it and usage-detail rows under those, plus a separate per-tenant
 * resource cost table. getStatus reads the master record, or a status-0 placeholder when none
 * exists, and postCostFreeze and postCostSettlement call it first to decide whether they may
 * proceed. Settlement deletes any earlier rows for that month, inserts the master and cloud-detail
 * rows in one execute, then queries usage statistics for each cloud row and inserts usage-detail
 * rows with cost attached. The list queries build WHERE fragments as DWSqlInfo pieces whose
 * parameters are appended in placeholder order, run a count query and then a paged select, and
 * enrich the returned rows. Most database calls here switch off tenant filtering through
 * DWDataSetOperationOption.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.cost.DWCostAccountingServiceResult;
import com.drarenor.app.cloud.resources.indicator.BaseUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.DBUsageIndicatorLoader;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.IISVVirtuallyIndicatorCostDetailService;
import com.drarenor.app.cloud.resources.service.component.UsageStatsAllIndicatorQueryComponent;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMCostAccountingService;
import com.drarenor.app.cloud.resources.service.om.IOMISVCostManagementService;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageIndicatorService;
import com.drarenor.app.cloud.resources.service.om.IOMUsageStatsListQueryService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaISVCostQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.FreezeStatusUpdateParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.AllResourceCloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.CloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.DWCostAccounting;
import com.drarenor.app.cloud.resources.service.pojo.cost.ModifyCostParams;
import com.drarenor.app.cloud.resources.service.pojo.isv.CostAccountingParams;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableBuilder;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * cost accounting service for OM
 */
@Service("OMCostAccountingServiceImpl")
public class OMCostAccountingServiceImpl implements IOMCostAccountingService {

    /**
     * Table names shared by the SQL strings and the DWDataSet tables below. A master row is found
     * by isv, year and month (see getStatus). Cloud-detail rows point to it through parentId.
     * Usage-detail rows point to their cloud-detail row through parentId and to the master row
     * through masterId.
     */
    public static String TABLE_MASTER = "crusc_cost_accounting_master";
    public static String TABLE_CLOUD_DETAILS = "crusc_cost_accounting_cloud_details";
    public static String TABLE_USAGE_DETAILS = "crusc_cost_accounting_usage_details";

    /**
     * Column names used both as dataset keys and inside hand-written SQL, so renaming a database
     * column means changing it here and in the SQL literals further down.
     */
    public static String COLUMN_ID = "id";
    public static String COLUMN_ISV = "isv";
    public static String COLUMN_YEAR = "year";
    public static String COLUMN_MONTH = "month";
    public static String COLUMN_STATUS = "status";
    /**
     * parentId means different things by table: the master id in cloud details, and the
     * cloud-detail id in usage details.
     */
    public static String COLUMN_PARENT_ID = "parentId";

    public static String COLUMN_MODIFY_REASON = "modifyReason";
    public static String COLUMN_MODIFY_USER = "modifyUser";
    public static String COLUMN_MODIFY_USER_NAME = "modifyUserName";
    /**
     * Written into cloud-detail rows during settlement and copied from there into each
     * usage-detail row, where the cost consumer reads it.
     */
    public static String COLUMN_USAGE_AMOUNT_UNIT = "usageAmountUnit";

    /**
     * Lets all usage-detail rows of one settlement be deleted by master id alone, without joining
     * through cloud details.
     */
    public static String COLUMN_MASTER_ID = "masterId";

    private static Log log = LogFactory.getLog(OMCostAccountingServiceImpl.class);

    /**
     * DAO for every read and write here; each call that gets an option with
     * setTenantEnabled(false) runs without tenant filtering.
     */
    @Autowired
    private DWDao dao;

    /**
     * Resolves indicators by id for their usage unit and owner, and lists all indicators when
     * filtering by parent indicator.
     */
    @Autowired
    private UsageIndicatorManager usageIndicatorManager;

    /**
     * Supplies the cloud/area/indicator rows that settlement copies into the cloud-details table.
     */
    @Autowired
    private IOMISVCostManagementService iomisvCostManagementService;

    /**
     * Supplies the per-tenant usage statistics read for each cloud-detail row during settlement.
     */
    @Autowired
    private IOMUsageStatsListQueryService iomUsageStatsListQueryService;

    @Autowired
    private UsageStatsAllIndicatorQueryComponent usageStatsAllIndicatorQueryComponent;

    @Autowired
    private IOMISVUsageIndicatorService iomisvUsageIndicatorService;

    /**
     * Supplies bill rows for virtual indicators and the WHERE fragment for the virtual usage rows
     * in getList.
     */
    @Autowired
    private IISVVirtuallyIndicatorCostDetailService iisvVirtuallyIndicatorCostDetailService;

    @Override
    public DWServiceResult postCostFreeze(FreezeStatusUpdateParams params) throws Exception {

        DWCostAccountingServiceResult infoResult = this.getStatus(params);
        DWCostAccounting costAccounting = (DWCostAccounting) infoResult.getData();

        // The refusal returns the current record as data, so the caller can see the status that
        // blocked the change.
        if (!costAccounting.canFreeze()) { // invalid status
            return DWServiceResultBuilder.build(false, "It is not allow to freeze or cancel freeze", costAccounting);
        }

        boolean freeze = params.getFreeze();

        // new dataset
        DWDataSet dataSet = new DWDataSet();

        // The row carries only id, status and the "U" state, so the dataset update targets the
        // master row with this id. Example: freeze=true writes 2, freeze=false writes 1.
        dataSet.newTable(TABLE_MASTER).newRow()
                .set(COLUMN_ID, costAccounting.getId())
                .set(COLUMN_STATUS, freeze ? (byte) 2 : (byte) 1)
                .set("$state", "U");

        // This option is passed to execute, so the update runs without tenant filtering.
        DWDataSetOperationOption option = new DWDataSetOperationOption();  // set dapTenantEnabled to false for dataset operation
        option.setTenantEnabled(false);
        Object result = dao.execute(dataSet, option);

        return DWServiceResultBuilder.build(result);
    }

    /**
     * server settlement
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWServiceResult postCostSettlement(CloudAreaISVCostQueryParams params) throws Exception {

        // check status
        DWCostAccountingServiceResult infoResult = this.getStatus(params);
        // When no master row exists, the record is the placeholder from getStatus with status 0
        // and a null id.
        DWCostAccounting costAccounting = (DWCostAccounting) infoResult.getData();

        if (!costAccounting.canSettle()) { // invalid status
            return DWServiceResultBuilder.build(false, "It is not allow to settle", costAccounting);
        }

        // 1 if record exist, clear all tables
        if (costAccounting.getId() != null) {

            // new dataset with only master data for delete status
            DWDataSet dataSet = new DWDataSet();
            // Builds a dataset row for the master id marked for delete.
            dataSet.newTable(TABLE_MASTER).newRow().set(COLUMN_ID, costAccounting.getId()).delete();

            log.info(String.format("clear old cost accounting data(isv=%s, year=%s, month=%s)...", params.getISV(), params.getYear(), params.getMonth()));

            // The three deletes below all run with this option, so tenant filtering is off for
            // them.
            DWDataSetOperationOption option = new DWDataSetOperationOption();  // set dapTenantEnabled to false for dataset operation
            option.setTenantEnabled(false);

            // sql delete
            String deleteMasterSQL = "delete from " + TABLE_MASTER + " where id=?";
            String deleteCloudDetailsSQL = "delete from " + TABLE_CLOUD_DETAILS + " where parentId=?";
            String deleteUsageDetailsSQL = "delete from " + TABLE_USAGE_DETAILS + " where masterId=?";

            // Clears the master row, its cloud-detail rows (parentId) and every usage-detail row
            // (masterId) for the same id. Because the method is @Transactional with rollbackFor =
            // Exception.class, a later failure in this method, such as a missing indicatorId,
            // rolls these deletes back under Spring's transaction.
            this.dao.update(option, deleteMasterSQL, new Object[]{costAccounting.getId()});
            this.dao.update(option, deleteCloudDetailsSQL, new Object[]{costAccounting.getId()});
            this.dao.update(option, deleteUsageDetailsSQL, new Object[]{costAccounting.getId()});
        }

        // 2 master table
        int year = params.getYear();
        // Year and month are read once and reused for the master row and every usage query, so all
        // rows written carry the same period.
        int month = params.getMonth();

        DWDataSet settlementDataSet = new DWDataSet();

        // New master row with status 1 and no id, so the insert assigns a fresh id. After
        // settlement the month is therefore never left at status 0.
        settlementDataSet.newTable(TABLE_MASTER).newRow()
                .set(COLUMN_ISV, params.getISV())
                .set(COLUMN_YEAR, year)
                .set(COLUMN_MONTH, month)
                .set(COLUMN_STATUS, (byte) 1);

        // 3 "crusc_cost_accounting_cloud_details" table
        DWDataTable cloudDetailsTable = settlementDataSet.newTable(TABLE_CLOUD_DETAILS);

        // query cloud area and indicator info
        DWServiceResult serviceResult = this.iomisvCostManagementService.getList(params);
        // Each row of the primary table must supply indicatorId, cloud, area, chargeUnit and
        // unitCost. These are read here and in settleCloudAreaYearMonthUsage.
        DWDataSet yearMonthData = (DWDataSet) serviceResult.getData();
        DWDataTable yearMonthTable = yearMonthData.getTables().getPrimaryTable();

        // One cloud-detail row is created per source row, in source order.
        for (Iterator iterator = yearMonthTable.getRows().iterator(); iterator.hasNext(); ) {
            DWDataRow row1 = (DWDataRow) iterator.next();

            // find indicator & chargeUnit from manager
            String indicatorId = (String) row1.get("indicatorId");
            // A missing indicator id stops the whole settlement with DWDataException, which also
            // rolls back the deletes above.
            if (indicatorId == null || indicatorId.isEmpty()) {
                throw new DWDataException("indicatorId is null or empty!");
            }

            UsageIndicator usageIndicator = usageIndicatorManager.get(indicatorId);

            // An indicator the manager does not know is still settled, with the literal unit "n/a"
            // instead of failing.
            String usageAmountUnit = usageIndicator == null ? "n/a" : usageIndicator.getUsageUnit();

            // Copies the source row's data, adds the usage unit, marks the row for create and
            // removes id from the new row's data, so the insert assigns a new cloud-detail id.
            cloudDetailsTable.newRow(row1.getData()).set(COLUMN_USAGE_AMOUNT_UNIT, usageAmountUnit)
                    .set("$state", "C").getData().remove(COLUMN_ID);
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();  // set dapTenantEnabled to false for dataset operation
        option.setTenantEnabled(false);
        // Tells the insert to put the generated master id into each cloud-detail row's parentId.
        // This is why master and cloud details go through one execute, with the master table
        // created first.
        option.getInsertOption().getAutoIncrementOption().addSource(TABLE_MASTER, TABLE_CLOUD_DETAILS, COLUMN_PARENT_ID);

        // The cloud-detail rows were created without id or parentId. The values read from them in
        // the loop below are only those this execute leaves in the rows, so the usage pass must
        // come after it.
        this.dao.execute(settlementDataSet, option);

        // 5 usage tables
        DWDataSet usageDetailsDataSet = new DWDataSet();
        // Usage details go in a separate dataset because every row needs cloud-detail ids, which
        // exist only after the execute above.
        DWDataTable usageDetailsTable = usageDetailsDataSet.newTable(TABLE_USAGE_DETAILS);

        // For every cloud-detail row, appends one usage-detail row per tenant/app usage record for
        // that cloud, area, indicator and month.
        for (DWDataRow cloudRow : cloudDetailsTable.getRows()) {

            // query all tenant + app + usage in the cloud for the given year and month
            // add them to crusc_cost_accounting_usage_details
            this.settleCloudAreaYearMonthUsage(year, month, cloudRow, usageDetailsTable);
        }

        // attach cost info
        Consumer<DWDataRow> costCalculatorConsumer = DataRowExtraInfoUtils.getAttachCostInfoConsumer("chargeUnit", COLUMN_USAGE_AMOUNT_UNIT, "unitCost");
        // Runs the cost consumer over every collected usage-detail row at once. It reads the
        // chargeUnit, usageAmountUnit and unitCost columns that settleCloudAreaYearMonthUsage
        // copied into each row.
        DataRowExtraInfoUtils.attach(usageDetailsTable, costCalculatorConsumer);

        DWDataSetOperationOption usageOption = new DWDataSetOperationOption();  // set dapTenantEnabled to false for dataset operation
        usageOption.setTenantEnabled(false);
        // Written without an explicit $state on the rows, under the same transaction as the master
        // and cloud-detail inserts.
        this.dao.execute(usageDetailsDataSet, usageOption);

        // return data
        infoResult = this.getStatus(params);
        Map<String, Object> result2 = new LinkedHashMap<String, Object>();
        result2.put(TABLE_MASTER, infoResult);
        result2.put(String.format(TABLE_CLOUD_DETAILS + " row count"), cloudDetailsTable.getRows().size());
        result2.put(String.format(TABLE_USAGE_DETAILS + " row count"), usageDetailsTable.getRows().size());

        // Returns the master record re-read by getStatus just above, so the caller sees the new id
        // and status 1.
        return DWServiceResultBuilder.build(true, infoResult.getData());
    }

    @Override
    public DWServiceResult putCost(ModifyCostParams params) throws Exception {

        // Tenant filtering is off only for the lookup below; the final execute in this method is
        // called without an option.
        DWDataSetOperationOption option = new DWDataSetOperationOption(); // set dapTenantEnabled to false for dataset operation
        option.setTenantEnabled(false);

        // sql select
        String sql = "select * from "
                + TABLE_MASTER
                + " where id = ("
                + "select masterId from " + TABLE_USAGE_DETAILS + " where id = ?" + " limit 1)";

        // The subquery finds the master row that owns the given usage-detail id, with limit 1
        // taking one row. The result holds master rows despite the variable name.
        List<Map<String, Object>> cloudDetailsList = this.dao.select(option, sql, new Object[]{params.getId()});
        // An unknown usage-detail id yields a failed result with null data and no write.
        if (cloudDetailsList.size() == 0) { // no data
            return DWServiceResultBuilder.build(false, null);
        }

        Map<String, Object> masterRow = cloudDetailsList.get(0);
        DWCostAccounting costAccounting = new DWCostAccounting();
        costAccounting.setIsv((String) masterRow.get(COLUMN_ISV));
        costAccounting.setYear((Integer) masterRow.get(COLUMN_YEAR));
        costAccounting.setMonth((Integer) masterRow.get(COLUMN_MONTH));
        // Status goes through toString and parseByte, so it works whatever numeric type the driver
        // returns for the column.
        costAccounting.setStatus(Byte.parseByte(masterRow.get(COLUMN_STATUS).toString()));

        // Only a frozen month refuses edits. Status 0 or 1 allows them, and the refusal returns
        // the master record.
        if (costAccounting.isFreezed()) { // invalid status
            return DWServiceResultBuilder.build(false, "It is not allow to modify cost data", costAccounting);
        }

        // The caller's userId and userName from the service context profile are recorded on the
        // row as the modifier.
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();

        // new dataset
        DWDataSet modifyDataSet = new DWDataSet();
        // Update keyed by the usage-detail id; the modify reason and modifier are written on every
        // call.
        DWDataRow row = modifyDataSet.newTable(TABLE_USAGE_DETAILS).newRow()
                .set(COLUMN_ID, params.getId())
                .set(COLUMN_MODIFY_REASON, params.getModifyReason())
                .set(COLUMN_MODIFY_USER, profile.get("userId"))
                .set(COLUMN_MODIFY_USER_NAME, profile.get("userName"))
                .set("$state", "U");
        // A null cost or unitCost leaves the stored value unchanged. If both are null, only the
        // reason and modifier columns change.
        if (params.getCost() != null) {
            row.set("cost", params.getCost());
        }
        if (params.getUnitCost() != null) {
            row.set("unitCost", params.getUnitCost());
        }

        Object result = this.dao.execute(modifyDataSet);

        return DWServiceResultBuilder.build(result);
    }

    /**
     * settlement year and month usage in specific cloud
     *
     * @param year
     * @param month
     * @param targetCloudAreaAndIndicatorInfo
     * @param usageDetailsDataTable
     * @throws Exception
     */
    private void settleCloudAreaYearMonthUsage(
            int year,
            int month,
            DWDataRow targetCloudAreaAndIndicatorInfo,
            DWDataTable usageDetailsDataTable) throws Exception {

        // find info from target cloud row data
        String indicatorId = (String) targetCloudAreaAndIndicatorInfo.get("indicatorId");
        // Same check as in postCostSettlement, repeated because this method reads the row
        // independently.
        if (indicatorId == null || indicatorId.isEmpty()) {
            throw new DWDataException("indicatorId is null or empty!");
        }
        // The parent id is looked up under "parentId" and then under "parentid", so either key
        // casing in the row works.
        Object masterId = targetCloudAreaAndIndicatorInfo.get(COLUMN_PARENT_ID);
        if (masterId == null) {
            masterId = targetCloudAreaAndIndicatorInfo.get(COLUMN_PARENT_ID.toLowerCase());
        }
        // This cloud-detail row's id becomes the parentId of every usage row added below.
        Object cloudDetailsId = targetCloudAreaAndIndicatorInfo.get(COLUMN_ID);

        // A set holding only this indicator, so the statistics query covers one indicator.
        LinkedHashSet indicatorIds = new LinkedHashSet();
        indicatorIds.add(indicatorId);

        // prepare parameters
        UsageStatsPageableQueryParams pageableQueryParams = new UsageStatsPageableQueryParams();
        pageableQueryParams.setPageNumber(1);
        // Page 1 with size 99999 asks for all matching usage rows in one call rather than paging
        // through them.
        pageableQueryParams.setPageSize(99999);
        pageableQueryParams.setTargetIndicatorIdList(indicatorIds);

        // timePeriod
        YearMonthTimePeriod yearMonthTimePeriod = new YearMonthTimePeriod();
        // Limits the statistics to exactly the settled year and month.
        yearMonthTimePeriod.setYear(year);
        yearMonthTimePeriod.setMonth(month);
        pageableQueryParams.setTimePeriod(yearMonthTimePeriod);

        String cloud = (String) targetCloudAreaAndIndicatorInfo.get("cloud");
        // Cloud and area are required. An empty value aborts the settlement, which rolls the
        // transaction back.
        if (cloud == null || cloud.isEmpty()) {
            throw new DWDataException("cloud is null or empty!");
        }
        String area = (String) targetCloudAreaAndIndicatorInfo.get("area");
        if (area == null || area.isEmpty()) {
            throw new DWDataException("area is null or empty!");
        }
        pageableQueryParams.setCloud(cloud);
        pageableQueryParams.setArea(area);

        // query usage stats
        DWPaginationListMapServiceResult result = this.iomUsageStatsListQueryService.get(pageableQueryParams);
        // Each map is keyed by StandardStatsTableInfo column names such as tenant id, app id and
        // usage amount.
        List<Map<String, Object>> usageDataList = (List<Map<String, Object>>) result.getData();

        // copy to usageDetailsDataTable
        String chargeUnit = (String) targetCloudAreaAndIndicatorInfo.get("chargeUnit");
        String usageAmountUnit = (String) targetCloudAreaAndIndicatorInfo.get(COLUMN_USAGE_AMOUNT_UNIT);
        // The cast requires the source row to hold unitCost as BigDecimal or null. Another type
        // fails here with ClassCastException.
        BigDecimal unitCost = (BigDecimal) targetCloudAreaAndIndicatorInfo.get("unitCost");
        for (Map<String, Object> usageData : usageDataList) {

            // Example: a record with oldUsageAmount 120 and usageAmount 150 is settled at 120.
            // With oldUsageAmount null it is settled at 150.
            Object oldUnitAmount = usageData.get("oldUsageAmount");
            // 如果旧的usageAmount为空则取现在的
            Object usageAmount = (oldUnitAmount != null) ? oldUnitAmount : usageData.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT);

            // Every usage row repeats the cloud row's unitCost, chargeUnit and usageAmountUnit, so
            // the cost consumer in postCostSettlement finds all its inputs in the row itself.
            usageDetailsDataTable.newRow().set(COLUMN_MASTER_ID, masterId).set(COLUMN_PARENT_ID, cloudDetailsId)
                    .set(StandardStatsTableInfo.COLUMN_NAME_ISV_TENANT_ID,
                            usageData.get(StandardStatsTableInfo.COLUMN_NAME_ISV_TENANT_ID))
                    .set(StandardStatsTableInfo.COLUMN_NAME_APP_ID,
                            usageData.get(StandardStatsTableInfo.COLUMN_NAME_APP_ID))
                    .set(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, usageAmount)
                    .set(StandardStatsTableInfo.COLUMN_NAME_RESOURCE_OWNER_APP_ID,
                            usageData.get(StandardStatsTableInfo.COLUMN_NAME_RESOURCE_OWNER_APP_ID))
                    .set("unitCost", unitCost).set("chargeUnit", chargeUnit)
                    .set(COLUMN_USAGE_AMOUNT_UNIT, usageAmountUnit);

        }

    }

    /**
     * Appends a create-state row to the resource cost table with the period, tenant and the
     * resource's cloud, area, id, name, app, amount, cost price, sales price and unit. Callers
     * then add resourceType and any type-specific columns, or override columns.
     */
    private DWDataRow getRow(int year, int month, String tenantId, int tenantType, CostAccountingParams.Resource resource, DWDataTable resourceCostDataTable){
        return resourceCostDataTable.newRow()
                .set("year", year)
                .set("month", month)
                .set("cloud", resource.getCloud())
                .set("area", resource.getArea())
                .set("tenantType", tenantType)
                .set("resourceId", resource.getRefResourceId())
                .set("resourceName", resource.getRefResourceName())
                .set(StandardStatsTableInfo.COLUMN_NAME_ISV_TENANT_ID, tenantId)
                .set(StandardStatsTableInfo.COLUMN_NAME_APP_ID, resource.getAppId())
                .set(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, resource.getUsageAmount())
                .set("unitCost", resource.getCostPrice())
                .set("unitSell", resource.getSalesPrice())
                .set("chargeUnit", resource.getUnit()).set("$state", "C");
    }

    /**
     * Builds a new Resource from the source's properties (BeanUtils.copyProperties), then
     * overrides app, app name, usage amount, unit, cloud, area and cost with the values in the
     * row. The row values win over the source for these fields.
     */
    private CostAccountingParams.Resource createResource(DWDataRow dataRow, CostAccountingParams.Resource source) throws  Exception  {
        CostAccountingParams.Resource resource = new CostAccountingParams.Resource();

        BeanUtils.copyProperties(source, resource);
        resource.setAppId((String)dataRow.get("appId"));
        // The app name is resolved through ISVInfoProvider from the row's appId rather than copied
        // from the source resource.
        resource.setAppName(ISVInfoProvider.getInstance().getAppName((String)dataRow.get("appId")));
        resource.setUsageAmount((BigDecimal) dataRow.get("usageAmount"));
        resource.setUnit((String) dataRow.get("chargeUnit"));
        resource.setCloud((String) dataRow.get("cloud"));
        resource.setArea((String) dataRow.get("area"));
        resource.setCost((BigDecimal) dataRow.get("cost"));
        return resource;
    }
    
    /**
     * Writes cost rows for one resource and reports whether the caller should drop that resource
     * from its list. API and non-virtual indicator resources return false: they stay in the list,
     * and their cost is set on the resource. Virtual indicators return true after their bill rows
     * are added to addList as new resources. Unrecognised types also return true and are dropped.
     * An unknown non-virtual indicator returns false and writes nothing.
     */
    private boolean settleResourceYearMonthUsageByTenant(int year, int month, String tenantId, int tenantType,
                                                         CostAccountingParams.Resource resource,
                                                         DWDataTable resourceCostDataTable,
                                                         List<CostAccountingParams.Resource> addList) throws Exception {

        String resourceType = resource.getResourceType();
        int virtualIndicator = resource.getVirtualIndicator();

        // api 商品
        if ("api".equalsIgnoreCase(resourceType)) {
            // API resources become resourceType 1 with usage unit "time".
            DWDataRow dataRow = getRow(year, month, tenantId, tenantType, resource, resourceCostDataTable);
            dataRow.set("resourceType", 1)
                    .set("usageAmountUnit", "time");
            // set attach for cost and unitSell
            DataRowExtraInfoUtils.getAttachCostInfoConsumer("unitCost", "unitSell").accept(dataRow);
            // Copies the cost found in the row after the consumer has run back onto the resource,
            // so the caller's returned list carries it.
            resource.setCost((BigDecimal) dataRow.get("cost"));
        } else if ("indicator".equalsIgnoreCase(resourceType) && (0 == virtualIndicator)) {
            // 非虚拟指标
            UsageIndicator indicator = this.usageIndicatorManager.get(resource.getRefResourceId());
            if (indicator == null) {
                log.error("为获取到指标信息，indicator = " + resource.getRefResourceId());
                // Returns false, so the resource stays in the caller's list without a cost row.
                return false;
            }

            DWDataRow dataRow = getRow(year, month, tenantId, tenantType, resource, resourceCostDataTable);
            // resourceType 2; isv is the indicator's owner rather than anything on the resource.
            dataRow.set("resourceType", 2)
                    .set("isv", indicator.getOwner()).set("usageAmountUnit", indicator.getUsageUnit());

            // set attach for cost and unitSell
            DataRowExtraInfoUtils.getAttachCostInfoConsumer("unitCost", "unitSell").accept(dataRow);
            resource.setCost((BigDecimal) dataRow.get("cost"));
        } else if ("indicator".equalsIgnoreCase(resourceType) && (1 == virtualIndicator)) {
            // 虚拟指标
            AllResourceCloudAreaCostAccountingQueryParams params = new AllResourceCloudAreaCostAccountingQueryParams();
            params.setPageNumber(1);
            params.setPageSize(99999);
            params.setYear(year);
            params.setMonth(month);
            params.setTenantId(tenantId);
            params.setIndicatorId(resource.getRefResourceId());

            List<Map<String, Object>> isvVirtualCostList = (List<Map<String, Object>>) iisvVirtuallyIndicatorCostDetailService.getList(params).getData();
            log.info(String.format("虚拟指标 id=%s,year=%s,month=%s,tenantId=%s 查询到账单数据 result.size=%s", resource.getRefResourceId(),
                    year, month, tenantId, isvVirtualCostList.size()));
            // Each bill row becomes its own type-3 cost row, with cloud, area, app, units, amount
            // and cost taken from the bill instead of the resource, and no cost consumer applied.
            // Example: three bill rows give three table rows and three new resources in addList.
            for (Map<String, Object> costList : isvVirtualCostList) {
                DWDataRow dataRow = getRow(year, month, tenantId, tenantType, resource, resourceCostDataTable);
                dataRow.set("resourceType", 3)
                        .set("isv", costList.get("isv"))
                        .set("cloud", costList.get("cloud"))
                        .set("area", costList.get("area"))
                        .set("usageAmountUnit", costList.get("usageAmountUnit"))
                        .set(StandardStatsTableInfo.COLUMN_NAME_APP_ID, costList.get("appId"))
                        .set("chargeUnit", costList.get("chargeUnit"))
                        .set(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, costList.get("usageAmount"))
                        .set("cost", costList.get("cost"));

                addList.add(createResource(dataRow, resource));
            }
            // True makes the caller replace the virtual resource with the entries added to
            // addList.
            return true;
        } else {
            // 都不是
            log.error(String.format("无法识别资源类型, resourceType = %s , refResourceId = %s",
                    resourceType, resource.getRefResourceId()));
            // Example: resourceType "indicator" with virtualIndicator 2 lands here. No row is
            // written, and returning true drops it from the list.
            return true;
        }

        // Reached by the API and non-virtual indicator branches once their row is written.
        return false;
    }

    /**
     * Groups API resources by a "cloud-area" key and, for each group, fetches a cross-cloud token
     * or the standard API headers depending on CrossCloudQueryUtils.
     */
    private Map<String, String> getTenantIdByApiGroup(List<CostAccountingParams.Resource> resourceList) {
        Map<String, String> api2TenantInfo = new HashMap<>();

        Map<String, List<String>> apiMap = resourceList.stream()
                .filter(resource -> "api".equalsIgnoreCase(resource.getResourceType()))
                .collect(Collectors.groupingBy(resource -> resource.getCloud() + "-" + resource.getArea(),
                        Collectors.mapping(CostAccountingParams.Resource::getRefResourceId, Collectors.toList())));

        DWHttpClient httpClient = (DWHttpClient) SpringContextUtils.getBean("dw-httpclient");

        apiMap.forEach((k,v) -> {

            String[] cloudAndArea = k.toLowerCase().split("-");
            boolean isCross = CrossCloudQueryUtils.isCrossCloudQuery(cloudAndArea[0], cloudAndArea[1]);

            if (isCross) {
                CrossCloudQueryUtils.getOtherCloudToken(httpClient, cloudAndArea[0], cloudAndArea[1]);
            } else {
                DWRequestHeaderUtils.getDapApiRequiredHeaders();
            }
        });

        return api2TenantInfo;
    }

    @Override
    public DWCostAccountingServiceResult getStatus(CloudAreaISVCostQueryParams params) throws Exception {

        // The authority check runs before anything else, so freeze and settlement, which call this
        // first, are gated by it too.
        AuthorizationUtils.checkDrarenorUserAuthority();

        String isv = params.getISV();
        // parameter check
        if (isv == null || isv.isEmpty()) {
            // Only isv is validated. Year and month go into the query as given.
            throw new DWArgumentException("params.isv", "isv is null or empty!");
        }

        // sql
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_MASTER);
        queryInfo.addEqualInfo(COLUMN_ISV, params.getISV());
        queryInfo.addEqualInfo(COLUMN_YEAR, params.getYear());
        queryInfo.addEqualInfo(COLUMN_MONTH, params.getMonth());

        DWDataSetOperationOption option = new DWDataSetOperationOption();  // set dapTenantEnabled to false for dataset operation
        option.setTenantEnabled(false);

        // Looks up the master row by isv, year and month with tenant filtering off.
        DWCostAccounting costAccounting = (DWCostAccounting) this.dao.selectOne(DWCostAccounting.class, queryInfo, option);

        // No master row yet: returns a placeholder with status 0 and a null id. postCostSettlement
        // reads the null id as "nothing to delete".
        if (costAccounting == null) { // default empty status
            costAccounting = new DWCostAccounting();

            costAccounting.setIsv(params.getISV());
            costAccounting.setYear(params.getYear());
            costAccounting.setMonth(params.getMonth());
            costAccounting.setStatus((byte) 0);
        }

        return new DWCostAccountingServiceResult(true, costAccounting);
    }

    @Override
    public DWPaginationListMapServiceResult getList(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception {

        // Settled usage rows, joined to their cloud-detail row for cloud, area, indicator and
        // units, and to the master row for isv and status. Cloud and area are lower-cased.
        String mainSQL
                = "SELECT LOWER(usageCloud.cloud) as cloud, LOWER(usageCloud.area) as area, "
                + "       usageDetails.tenantId, usageDetails.appId, usageDetails.resourceOwnerAppId, "
                + "               usageCloud.indicatorId, usageDetails.unitCost, usageCloud.chargeUnit, "
                + "               usageCloud.usageAmountUnit, usageDetails.usageAmount, usageDetails.cost, "
                + "               usageMaster.isv, usageDetails.modifyReason, "
                + "               usageDetails.id, usageDetails.parentId AS cloudDetailsId, usageDetails.masterId, usageMaster.status "
                + "       FROM crusc_cost_accounting_usage_details usageDetails "
                + "       LEFT JOIN crusc_cost_accounting_cloud_details usageCloud "
                + "       ON usageDetails.parentId = usageCloud.id "
                + "       LEFT JOIN crusc_cost_accounting_master usageMaster "
                + "       ON usageCloud.parentId = usageMaster.id";

        // Virtual indicator rows shaped to the same 17 columns in the same order, as UNION ALL
        // requires. unitCost is the literal '-' and the three id columns are empty strings.
        String unionSql =
                "SELECT LOWER(virtually.cloud) as cloud, LOWER(virtually.area) as area,  "
                        + "          virtually.tenantId, virtually.appId, virtually.sourceAppId AS resourceOwnerAppId,  "
                        + "          virtually.indicatorId,  '-' AS unitCost, virtually.chargeUnit,  "
                        + "          virtually.usageAmountUnit, virtually.usageAmount, virtually.cost,  "
                        + "          virtually.isv, virtually.modifyReason,  "
                        + "          '' as id, '' as cloudDetailsId, '' as masterId, virtually.status "
                        + "       FROM crusc_cost_accounting_virtually_usage_details AS virtually ";

        List<DWSqlInfo> whereSQLInfoList = new ArrayList<>();
        DWSqlInfo subCondition;

        // append to whereSQLInfoList for usage details table
        subCondition = this.getUsageDetailsTableCondition(params);
        if (subCondition != null) {
            whereSQLInfoList.add(subCondition);
        }

        // 额外的条件判断, 拆分参数处理
        subCondition = this.getMasterTableCondition(params);
        if (subCondition != null) {
            whereSQLInfoList.add(subCondition);
        }
        // Adds indicator, parent indicator, cloud and area filters through a subquery on cloud
        // details, or returns null when none is given.
        subCondition = this.getCloudDetailsTableCondition(params);
        if (subCondition != null) {
            whereSQLInfoList.add(subCondition);
        }

        // combine and put sub-conditions
        List<Object> mainSQLParameters = new ArrayList<>();

        DWDataSetOperationOption option = new DWDataSetOperationOption(); // set dapTenantEnabled to false for dataset operation
        option.setTenantEnabled(false);
        // settled usage details condition
        if (whereSQLInfoList.size() > 0) {

            // Joins the fragments with AND and appends their parameters in the same order, so
            // placeholders and values stay aligned.
            String allWhereCondition = String.join(" AND ", whereSQLInfoList.stream().map(i -> i.getSql()).collect(Collectors.toList()));
            whereSQLInfoList.stream().forEach(i -> mainSQLParameters.addAll(i.getParametersAsList()));
            mainSQL = mainSQL + " WHERE " + allWhereCondition;

        }
        // Indicator virtual condition
        DWSqlInfo unionCondition = this.iisvVirtuallyIndicatorCostDetailService.getConditionSql(params);
        // Its parameters are appended after the main query's, matching the order in which the two
        // SELECTs appear in allSQL.
        if (unionCondition != null) {
            unionSql = unionSql + " WHERE " + unionCondition.getSql();
            mainSQLParameters.addAll(unionCondition.getParametersAsList());
        }

        // total sql
        String allSQL = mainSQL + " UNION ALL " + unionSql;

        // add pagination sql
        int startIndex = params.getPageSize() * (params.getPageNumber() - 1);

        // query total count
        long totalCount;
        {
            // The count wraps the whole union as a derived table and runs before the limit
            // parameters are added, so its parameter list matches its placeholders exactly.
            String countSQLFormat = "select count(1) as totalCount from (%s) as cnt";
            // query
            List<Map<String, Object>> countResult = this.dao.select(option,
                    String.format(countSQLFormat, allSQL),
                    mainSQLParameters.toArray());

            // set result for count
            totalCount = (Long) countResult.get(0).get("totalCount");
        }

        // sql query
        String pageableSQL = allSQL + " limit ?, ?";
        // Offset then row count for MySQL-style "limit ?, ?". Example: pageSize 20, pageNumber 3
        // gives offset 40, returning rows 41 to 60 of the combined union. Page numbers start at 1.
        mainSQLParameters.add(startIndex);
        mainSQLParameters.add(params.getPageSize());

        List<Map<String, Object>> result = this.dao.select(option,
                pageableSQL,
                mainSQLParameters.toArray());

        // set extra info to result
        Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>) DataRowExtraInfoUtils::attachIndicatorNameInMap)
                .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName(COLUMN_USAGE_AMOUNT_UNIT))
                .andThen(item -> {
                    try {
                        UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", "isv", item);
                    } catch (Exception e) {
                        throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                    }
                });
        // Each row receives, in order, its indicator name, cloud/area name, unit names for
        // chargeUnit and usageAmountUnit, then app and tenant names. The checked exception of the
        // last step is wrapped because Consumer cannot throw it.
        DataRowExtraInfoUtils.attach(result, processor);

        // new result with total count and rows
        DWPaginationListMapServiceResult paginationListMapServiceResult = new DWPaginationListMapServiceResult(params.getPageSize(), totalCount);

        // set data rows
        paginationListMapServiceResult.setData(result);

        // The result carries the page size and the total from the count query alongside the page
        // rows.
        return paginationListMapServiceResult;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public DWServiceResult postResourceCostSettlement(CostAccountingParams params) throws Exception {

        // return data
        List<Map<String, Object>> result = null;
        // This list is modified in place below and returned to the caller inside params.
        List<CostAccountingParams.Resource> resourceList = params.getResourceList();
        log.info(String.format("%s 租户 %s年%s月 开始费用结算", params.getTenantId(), params.getYear(), params.getMonth()));
        // A null or empty resource list skips everything, including the delete, so earlier rows
        // for that tenant and month stay.
        if (resourceList != null && resourceList.size() > 0) {
            // sql
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            // 先删除之前已经入账过的同一个租户数据
            String deleteSQL = "delete from crusc_isv_resources_cost_usage_details where year=? and month=? and tenantId=?";
            // Removes all earlier resource cost rows for this tenant and period first, so
            // rerunning the settlement replaces rows rather than duplicating them. It runs under
            // the method's transaction.
            int count = this.dao.update(option, deleteSQL,
                    new Object[]{params.getYear(), params.getMonth(), params.getTenantId()});
            log.info("1、删除旧数据" + count + "条,sql:" + deleteSQL);
            DWDataTable dt = new DWDataTableBuilder().setName("crusc_isv_resources_cost_usage_details").create();
            log.info("2、处理资源指标数据");
            List<CostAccountingParams.Resource> addList = new ArrayList<>();
            // A ListIterator is used so resources can be removed during the loop without
            // ConcurrentModificationException.
            ListIterator<CostAccountingParams.Resource> iterator = resourceList.listIterator();
            while (iterator.hasNext()){
                CostAccountingParams.Resource resource = iterator.next();
                boolean b = this.settleResourceYearMonthUsageByTenant(params.getYear(), params.getMonth(), params.getTenantId(), params.getTenantType(), resource, dt, addList);
                if (b) {
                    iterator.remove();
                }
            }
            // The expanded virtual-indicator resources are appended only after the loop, since
            // adding during iteration would break the iterator. They are not passed through
            // settlement again.
            resourceList.addAll(addList);

            // Every row collected in the table is written in one execute.
            this.dao.execute(dt.getDataSet(), option);
        }
        log.info(String.format("%s 租户 %s年%s月 费用结算结束", params.getTenantId(), params.getYear(), params.getMonth()));
        return DWServiceResultBuilder.build(true, params);
    }

    @Override
    public DWPaginationListMapServiceResult getResourceList(@NotNull @Valid AllResourceCloudAreaCostAccountingQueryParams params) throws Exception {
        // Reads the resource cost table that postResourceCostSettlement fills.
        String mainSQL = "select * from crusc_isv_resources_cost_usage_details";
        List<Object> mainSQLParameters = new ArrayList<>();
        DWSqlInfo condition;
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // Always yields a condition, since year and month are always added.
        condition = getConditionSql(params);
        if (condition != null) {
            mainSQL = mainSQL + " WHERE " + condition.getSql();
            mainSQLParameters.addAll(condition.getParametersAsList());
        }

        if (params.isByTenant()) {
            // Per-tenant mode sums cost per resource, cloud, area and tenant, and returns that sum
            // under the name usageAmount. Example: two rows costing 3 and 4 for the same key give
            // one row with usageAmount 7.
            String tenantFormat = "select T.resourceId AS indicatorId,T.resourceName AS indicatorName, T.cloud, T.area, T.tenantId AS tenantId," +
                    " SUM(T.cost) AS usageAmount from ( %s ) as T group by indicatorId,indicatorName,cloud,area,tenantId";
            mainSQL = String.format(tenantFormat, mainSQL);
        }

        // add pagination sql
        int startIndex = params.getPageSize() * (params.getPageNumber() - 1);

        // query total count
        long totalCount;
        {
            // Counts rows of the final query, grouped or not, before the limit parameters are
            // added.
            String countSQLFormat = "select count(1) as totalCount from (%s) as cnt";
            // query
            List<Map<String, Object>> countResult = this.dao.select(option,
                    String.format(countSQLFormat, mainSQL),
                    mainSQLParameters.toArray());

            // set result for count
            totalCount = (Long) countResult.get(0).get("totalCount");
        }

        // sql query
        String pageableSQL = mainSQL + " limit ?, ?";
        // Same offset rule as getList: pageSize times (pageNumber minus 1).
        mainSQLParameters.add(startIndex);
        mainSQLParameters.add(params.getPageSize());

        List<Map<String, Object>> result = this.dao.select(option,
                pageableSQL,
                mainSQLParameters.toArray());
        // Only ungrouped rows are enriched. Grouped rows lack the columns the processors read,
        // such as appId and units.
        if (!params.isByTenant()) {
            // set extra info to result
            Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>) DataRowExtraInfoUtils::attachResourceNameInMap)
                    .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                    .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                    .andThen(DataRowExtraInfoUtils.getAttachUnitNameWithSpecificSourceName(COLUMN_USAGE_AMOUNT_UNIT))
                    .andThen(item -> {
                        try {
                            UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId", "isv", item);
                        } catch (Exception e) {
                            throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                        }
                    });
            DataRowExtraInfoUtils.attach(result, processor);
        }

        // new result with total count and rows
        DWPaginationListMapServiceResult paginationListMapServiceResult = new DWPaginationListMapServiceResult(params.getPageSize(), totalCount);

        // set data rows
        paginationListMapServiceResult.setData(result);

        // Returns the page size and total count together with the page rows.
        return paginationListMapServiceResult;
    }

    @Override
    public Object putResourceCost(DWDataSet dataSet) throws Exception {
        // Tenant filtering is off for the write, and indicator-related data is attached to the
        // dataset before it executes.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // 将数据与指标相关的信息附带到dataSet中
        DBUsageIndicatorLoader.attachManagementInfo(dataSet, "crusc_isv_resources_cost_usage_details");

        // Returns the DAO's raw execute result unchanged.
        return this.dao.execute(dataSet, option);
    }

    /**
     * Builds the WHERE clause for the resource cost table. Every column is unqualified because
     * that table is queried alone, and the result is never null because year and month are always
     * included.
     */
    private DWSqlInfo getConditionSql(AllResourceCloudAreaCostAccountingQueryParams params) throws Exception {
        List<DWSqlInfo> conditionSqlInfoList = new ArrayList<>();
        DWSqlInfo subCondition;

        // append to whereSQLInfoList for usage details table
        subCondition = this.getUsageDetailsTableCondition(params);
        if (subCondition != null) {
            conditionSqlInfoList.add(subCondition);
        }

        if (params.getISV() != null && !params.getISV().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("isv = ?", Collections.singletonList(params.getISV())));
        }
        List<Object> parameters = new ArrayList<>();
        // Year and month are always bound, even when null, in which case "year = ?" matches no
        // rows.
        parameters.add(params.getYear());
        parameters.add(params.getMonth());
        DWSqlInfo yearMonthCondition = new DWSqlInfo("year = ? and month = ?", parameters);
        conditionSqlInfoList.add(yearMonthCondition);
        // The indicator id filter targets resourceId, the column getRow fills from refResourceId.
        if (params.getIndicatorId() != null && !params.getIndicatorId().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("resourceId = ?", Collections.singletonList(params.getIndicatorId())));
        }
        if (params.getParentIndicatorId() != null && !params.getParentIndicatorId().isEmpty()) {
            // Collects the ids of all indicators whose parentId equals the given one, ignoring
            // case.
            List<Object> indicatorIdList = this.usageIndicatorManager.getAll().stream()
                    .filter(i -> params.getParentIndicatorId().equalsIgnoreCase(i.getParentId()))
                    .map(BaseUsageIndicator::getId).collect(Collectors.toList());
            if (indicatorIdList.size() == 0) {
                // No child indicators means "1 <> 1", which returns no rows instead of dropping
                // the filter.
                conditionSqlInfoList.add(new DWSqlInfo("1 <> 1", Collections.emptyList()));
            } else {
                // Example: two child ids give "resourceId in (?, ?)" with the two ids as
                // parameters.
                conditionSqlInfoList.add(new DWSqlInfo(String.format("resourceId in (%s)", String.join(", ", Collections.nCopies(indicatorIdList.size(), "?"))), indicatorIdList));
            }
        }
        if (params.getCloud() != null && !params.getCloud().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("cloud = ?", Collections.singletonList(params.getCloud())));
        }
        if (params.getArea() != null && !params.getArea().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("area = ?", Collections.singletonList(params.getArea())));
        }

        if (StringUtils.isNoneEmpty(params.getResourceType())) {
            // Example: "1,3" becomes [1, 3] and "resourceType in ( ?,? )". Parts are not trimmed,
            // so "1, 3" throws NumberFormatException.
            List<Integer> types = Arrays.stream(params.getResourceType().split(",")).map(Integer::parseInt).collect(Collectors.toCollection(ArrayList::new));
            conditionSqlInfoList.add(new DWSqlInfo("resourceType in ( " + String.join(",", Collections.nCopies(types.size(), "?")) + " )", new ArrayList<>(types)));
        }

        // tenantType is filtered only when non-null; 0 is still a valid filter value.
        if (params.getTenantType() != null) {
            conditionSqlInfoList.add(new DWSqlInfo("tenantType = ? ", Collections.singletonList(params.getTenantType())));
        }

        // Joins with AND and concatenates parameters in the same order as the placeholders.
        if (conditionSqlInfoList.size() > 0) {
            String allCondition = conditionSqlInfoList.stream().map(DWSqlInfo::getSql)
                    .collect(Collectors.joining(" AND "));
            List<Object> allParameters = new ArrayList<>();
            conditionSqlInfoList.forEach(i -> allParameters.addAll(i.getParametersAsList()));
            return new DWSqlInfo(allCondition, allParameters);
        }

        return null;
    }

    /**
     * get sub query condition from usage details table(crusc_cost_accounting_usage_details)
     *
     * @param params query parameters
     * @return sub where condition
     */
    private DWSqlInfo getUsageDetailsTableCondition(CloudAreaCostAccountingQueryParams params) throws Exception {

        // Tenant and app filters apply directly to usage-detail columns. They are unqualified, so
        // they also fit the virtual table and the resource cost table.
        String tenantId = params.getTenantId();
        String appId = params.getAppId();

        List<DWSqlInfo> conditionSqlInfoList = new ArrayList<>();
        // Null and empty strings are both treated as "no filter".
        if (tenantId != null && !tenantId.isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("tenantId = ?", Collections.singletonList(tenantId)));
        }
        if (appId != null && !appId.isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("appId = ?", Collections.singletonList(appId)));
        }

        // empty
        if (conditionSqlInfoList.size() == 0) {
            // Null tells the caller to add no condition for these columns.
            return null;
        }

        // combine and return
        String allSubQueryWhereCondition = String.join(" AND ", conditionSqlInfoList.stream().map(i -> i.getSql()).collect(Collectors.toList()));
        // Parameters follow fragment order: tenantId first, then appId.
        List<Object> allSubQueryParameters = new ArrayList<>();
        conditionSqlInfoList.stream().forEach(i -> allSubQueryParameters.addAll(i.getParametersAsList()));

        return new DWSqlInfo(allSubQueryWhereCondition, allSubQueryParameters);
    }

    /**
     * get sub query condition from master table(crusc_cost_accounting_master)
     *
     * @param params query parameters
     * @return sub where condition
     */
    private DWSqlInfo getMasterTableCondition(CloudAreaCostAccountingQueryParams params) throws Exception {

        // Filters the master table through an IN subquery on usageDetails.masterId rather than
        // through the join.
        List<DWSqlInfo> conditionSqlInfoList = new ArrayList<>();
        if (params.getISV() != null && !params.getISV().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("isv = ?", Collections.singletonList(params.getISV())));
        }
        // Year and month are always added, so this method never returns null.
        List<Object> parameters = new ArrayList<>();
        parameters.add(params.getYear());
        parameters.add(params.getMonth());
        DWSqlInfo yearMonthCondition = new DWSqlInfo("year = ? and month = ?", parameters);
        conditionSqlInfoList.add(yearMonthCondition);

        // Example: isv "x", year 2, month 3 gives "usageDetails.masterId IN (SELECT id FROM
        // crusc_cost_accounting_master WHERE isv = ? AND year = ? and month = ?)" with parameters
        // x, 2, 3.
        String cloudDetailsSubQuerySQL = "usageDetails.masterId IN (SELECT id FROM crusc_cost_accounting_master WHERE %s)";
        String allSubQueryWhereCondition = String.join(" AND ", conditionSqlInfoList.stream().map(i -> i.getSql()).collect(Collectors.toList()));
        List<Object> allSubQueryParameters = new ArrayList<>();
        conditionSqlInfoList.stream().forEach(i -> allSubQueryParameters.addAll(i.getParametersAsList()));

        return new DWSqlInfo(String.format(cloudDetailsSubQuerySQL, allSubQueryWhereCondition), allSubQueryParameters);
    }

    /**
     * get sub query condition from cloud details table(crusc_cost_accounting_cloud_details)
     *
     * @param params query parameters
     * @return sub where condition
     */
    private DWSqlInfo getCloudDetailsTableCondition(CloudAreaCostAccountingQueryParams params) throws Exception {

        // Indicator, parent indicator, cloud and area filters apply to cloud-detail columns
        // through a subquery on usageDetails.parentId.
        List<DWSqlInfo> conditionSqlInfoList = new ArrayList<>();
        if (params.getIndicatorId() != null && !params.getIndicatorId().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("indicatorId = ?", Collections.singletonList(params.getIndicatorId())));
        }
        // The parent filter is resolved in memory from the indicator manager, not in SQL.
        if (params.getParentIndicatorId() != null && !params.getParentIndicatorId().isEmpty()) {

            // indicators whose parent is the given indicator
            List<Object> indicatorIdList = this.usageIndicatorManager.getAll().stream()
                    .filter(i -> params.getParentIndicatorId().equalsIgnoreCase(i.getParentId()))
                    .map(i -> i.getId()).collect(Collectors.toList());

            // for invalid empty case
            if (indicatorIdList.size() == 0) {
                // "1 <> 1" makes an unknown parent return no rows rather than every row.
                conditionSqlInfoList.add(new DWSqlInfo("1 <> 1", Collections.emptyList()));
            } else {
                // One placeholder per child indicator id; the id list is passed directly as the
                // parameters.
                DWSqlInfo subCondition = new DWSqlInfo(
                        String.format("indicatorId in (%s)", String.join(", ", Collections.nCopies(indicatorIdList.size(), "?"))),
                        indicatorIdList);
                conditionSqlInfoList.add(subCondition);
            }
        }
        // Cloud and area are compared as given, without the lower-casing applied in the select
        // list.
        if (params.getCloud() != null && !params.getCloud().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("cloud = ?", Collections.singletonList(params.getCloud())));
        }
        if (params.getArea() != null && !params.getArea().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo("area = ?", Collections.singletonList(params.getArea())));
        }

        // The subquery is added only when at least one filter exists.
        if (conditionSqlInfoList.size() > 0) {
            String cloudDetailsSubQuerySQL = "usageDetails.parentId IN (SELECT id FROM crusc_cost_accounting_cloud_details WHERE %s)";

            String allSubQueryWhereCondition = String.join(" AND ", conditionSqlInfoList.stream().map(i -> i.getSql()).collect(Collectors.toList()));
            List<Object> allSubQueryParameters = new ArrayList<>();
            conditionSqlInfoList.stream().forEach(i -> allSubQueryParameters.addAll(i.getParametersAsList()));

            return new DWSqlInfo(String.format(cloudDetailsSubQuerySQL, allSubQueryWhereCondition), allSubQueryParameters);
        }

        // Null means no cloud-detail filter, so getList omits this fragment.
        return null;
    }
}
