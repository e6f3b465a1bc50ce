/*
 * Stores, lists and exports cost detail rows for virtual usage indicators in the
 * crusc_cost_accounting_virtually_usage_details table. postYearMonthCost replaces one batch in a
 * single transaction: it deletes the rows keyed by year, month, indicator, cloud and area, then
 * inserts one row per cost detail stamped with the batch values. getList builds its WHERE clause
 * through getConditionSql, runs a count query and then a paged query, and enriches each row with
 * names and tenant data. getExcel reuses getList with one very large page and renders the rows as
 * an xlsx byte array, setting download headers on the current service context. Every DAO call here
 * disables tenant handling.
 */
package com.drarenor.app.cloud.resources.service.impl;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.excel.DWExcelBuilder;
import com.drarenor.app.cloud.resources.excel.DWExcelColumnSetting;
import com.drarenor.app.cloud.resources.excel.DWExcelSheetSetting;
import com.drarenor.app.cloud.resources.indicator.BaseUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.DBUsageIndicatorLoader;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.IISVVirtuallyIndicatorCostDetailService;
import com.drarenor.app.cloud.resources.service.pojo.VirtuallyIndicatorParams;
import com.drarenor.app.cloud.resources.service.pojo.cost.CloudAreaCostAccountingQueryParams;
import com.drarenor.app.cloud.resources.service.utils.DataRowExtraInfoUtils;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under an explicit bean name equal to the simple class name.
 */
@Service("ISVVirtuallyIndicatorCostDetailServiceImpl")
public class ISVVirtuallyIndicatorCostDetailServiceImpl implements IISVVirtuallyIndicatorCostDetailService {
    /**
     * Used only by getList to log a failed tenant lookup for an app.
     */
    private static Log log = LogFactory.getLog(ISVVirtuallyIndicatorCostDetailServiceImpl.class);

    /**
     * Runs every read, insert and delete in this class.
     */
    @Autowired
    private DWDao dao;

    /**
     * Used only in getConditionSql to expand a parent indicator into its child indicator ids.
     */
    @Autowired
    private UsageIndicatorManager usageIndicatorManager;

    /**
     * Writes a caller-built dataset straight through the DAO with tenant handling off. No
     * delete-before-insert is done here, unlike postYearMonthCost.
     */
    @Override
    public Object put(DWDataSet dataSet) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // The table name must match the one used by the queries and the delete below.
        DBUsageIndicatorLoader.attachManagementInfo(dataSet, "crusc_cost_accounting_virtually_usage_details");

        return dao.execute(dataSet, option);
    }

    /**
     * rollbackFor Exception makes checked exceptions roll back too, so a failed insert also undoes
     * the delete done by clearOldDetails.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public DWServiceResult postYearMonthCost(@Valid @NotNull VirtuallyIndicatorParams params) throws Exception {
        //delete old cost data;
        this.clearOldDetails(params);

        //insert new cost data
        //DATA TABLE
        DWDataSet costDetailsDataSet = new DWDataSet();
        // The table is named after the database table so that execute writes the rows there.
        DWDataTable costDetailsTable = costDetailsDataSet.newTable(
                "crusc_cost_accounting_virtually_usage_details");

        //FILL DATA TABLE;
        Gson gson = DWGsonProvider.getGson();
        // The TypeToken keeps the generic Map type at runtime, which erasure would otherwise lose.
        Type mapType = new TypeToken<Map<String, Object>>(){}.getType();

        // Each detail is turned into JSON and back into a map so its fields become row columns,
        // whatever the detail's class is.
        params.getCostDetails().forEach(detail -> {
            Map<String, Object> detailMap = gson.fromJson(gson.toJson(detail), mapType);
            // After the detail's own values, each row gets the batch-level fields from params and
            // the $state value C, matching the insert this step performs.
            costDetailsTable.newRow(detailMap)
                    .set("year", params.getYear())
                    .set("month", params.getMonth())
                    .set("isv", params.getIsv())
                    .set("sourceAppId", params.getSourceAppId())
                    .set("chargeUnit", params.getChargeUnit())
                    .set("usageAmountUnit", params.getUsageAmountUnit())
                    .set("indicatorId", params.getIndicatorId())
                    .set("cloud", params.getCloud())
                    .set("area", params.getArea())
                    .set("$state", "C");
        });

        //run
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant handling is off so rows are written as given, without a tenant scope from the
        // context.
        option.setTenantEnabled(false);
        // All rows from the batch go to the DAO in a single execute call.
        dao.execute(costDetailsDataSet, option);

        //return
        return DWServiceResultBuilder.build("success");
    }

    /**
     * Builds the filtered query, counts all matches, then fetches one page and enriches it. Each
     * row's tenantId may be replaced by the app's owning tenant before the names are attached.
     */
    @Override
    public DWPaginationListMapServiceResult getList(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception {
        //Query Main Data

        String mainSQL = "SELECT virtually.id, LOWER(virtually.cloud) as cloud, LOWER(virtually.area) as area, " +
                            "virtually.tenantId, virtually.appId, virtually.sourceAppId AS resourceOwnerAppId, " +
                            "virtually.indicatorId,  '-' AS unitCost, virtually.chargeUnit, " +
                            "virtually.usageAmountUnit, virtually.usageAmount, virtually.cost, " +
                            "virtually.isv, virtually.status, virtually.modifyReason,virtually.tenantName " +
                     "FROM crusc_cost_accounting_virtually_usage_details AS virtually ";

        // Parameters are added in placeholder order: first the WHERE values, then the limit offset
        // and size.
        List<Object> mainSQLParameters = new ArrayList<>();

        DWSqlInfo whereCondition = this.getConditionSql(params);
        // The shown getConditionSql always returns a condition holding at least the year and month
        // clause, so this branch runs on every call.
        if(whereCondition != null) {
            mainSQL += " WHERE " + whereCondition.getSql();
            mainSQLParameters.addAll(whereCondition.getParametersAsList());
        }

        // pageNumber is 1-based: with pageSize 20 and pageNumber 3 the offset is 20 × 2 = 40, and
        // page 1 starts at 0.
        int startIndex = params.getPageSize() * (params.getPageNumber() - 1);

        //query count first
        String countSQLFormat = "select count(1) as totalCount from (%s) as cnt";

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // The count wraps the unpaged query as a subquery and runs before the limit parameters are
        // appended, so both queries share the same WHERE values.
        List<Map<String, Object>> countResult =dao.select(option, String.format(countSQLFormat, mainSQL), mainSQLParameters.toArray());
        // The cast needs the driver to return count(1) as a Long; any other numeric type throws
        // ClassCastException.
        long totalCount = (long) countResult.get(0).get("totalCount");

        //query data with limit
        String pageableSQL = mainSQL + " limit ?, ?";
        // The offset goes before the size to match the "limit ?, ?" order.
        mainSQLParameters.add(startIndex);
        mainSQLParameters.add(params.getPageSize());

        // Reuses the same option object, so tenant handling is off for this query as well.
        List<Map<String, Object>> result = dao.select(option, pageableSQL, mainSQLParameters.toArray());


        //Apply others info for result

        //Convert result.
        Consumer<Map<String, Object>> processor = ((Consumer<Map<String, Object>>) DataRowExtraInfoUtils::attachIndicatorNameInMap)
                .andThen(DataRowExtraInfoUtils::attachCloudAreaNameInMap)
                .andThen(DataRowExtraInfoUtils
                        .getAttachUnitNameWithSpecificSourceName("chargeUnit"))
                .andThen(DataRowExtraInfoUtils
                        .getAttachUnitNameWithSpecificSourceName("usageAmountUnit"))
                .andThen(item -> {
                    // Rows with no appId skip the lookup and keep the tenantId read from the
                    // table.
                    String appId = (String) item.get("appId");

                    // Both null and empty appIds stop here.
                    if (!StringUtils.isNotEmpty(appId)) return;

                    try {
                        // The stored tenantId is overwritten with the tenant that owns the app. If
                        // the lookup fails, the error is logged and the stored value stays, so one
                        // bad app does not fail the whole page.
                        item.put("tenantId", ISVInfoProvider.getInstance().getAppInfo(appId).getTenantId());
                    }
                    catch (Exception e){
                        log.error(String.format("%s 获取所属租户异常", appId) , e);
                    }
                })
                .andThen(item -> {
                    try {
                        // Runs after the tenant step, so it sees any tenantId that was just
                        // replaced.
                        UsageDataUtils.attachAppNameAndTenantNameInfo("tenantId", "appId",
                                "isv", item);
                    }
                    catch (Exception e){
                        // Unlike the tenant lookup, a failure here is rethrown unchecked because a
                        // Consumer cannot throw checked exceptions, and it aborts the whole list.
                        throw new RuntimeException("attachAppNameAndTenantNameInfo failed!", e);
                    }
                });


        // The processor applies its steps in chain order: indicator name, cloud and area names,
        // unit names for both unit fields, owning tenant, then app and tenant names.
        DataRowExtraInfoUtils.attach(result, processor);

        //Create service result.
        DWPaginationListMapServiceResult paginationListMapServiceResult =
                new DWPaginationListMapServiceResult(params.getPageSize(), totalCount);

        // The data holds only the current page, while totalCount covers every matching row.
        paginationListMapServiceResult.setData(result);

        return paginationListMapServiceResult;
    }

    /**
     * Each present filter adds an SQL fragment with its own values. The fragments are joined with
     * AND and the values are concatenated in the same order, so the placeholders line up. Null and
     * empty filters are skipped, but year and month are always included.
     */
    @Override
    public DWSqlInfo getConditionSql(CloudAreaCostAccountingQueryParams params) {
        List<DWSqlInfo> conditionSqlInfoList = new ArrayList<>();

        //聚合条件：用户所属租户
        String tenantId = params.getTenantId();
        // For example, tenantId "t1" plus appId "a1" gives "tenantId = ? AND appId = ? AND year =
        // ? and month = ?" with values t1, a1, year, month.
        if (tenantId != null && !tenantId.isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo(
                    "tenantId = ?",
                    Collections.singletonList(tenantId)));
        }

        //过滤条件：应用Id
        String appId = params.getAppId();
        if(appId != null && !appId.isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo(
                    "appId = ?",
                    Collections.singletonList(appId)));
        }

        //过滤条件：ISV
        if(params.getISV() != null && !params.getISV().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo(
                    "isv = ?",
                    Collections.singletonList(params.getISV())));
        }

        //时间限制：必须有
        List<Object> parameters = new ArrayList<>();
        // Year and month are bound in that order to match "year = ? and month = ?".
        parameters.add(params.getYear());
        parameters.add(params.getMonth());

        DWSqlInfo yearMonthCondition = new DWSqlInfo(
                "year = ? and month = ?",
                parameters);

        conditionSqlInfoList.add(yearMonthCondition);

        //过滤条件：指标Id
        if(params.getIndicatorId() != null && !params.getIndicatorId().isEmpty()) {
            conditionSqlInfoList.add(new DWSqlInfo(
                    "indicatorId = ?",
                    Collections.singletonList(params.getIndicatorId())));
        }

        //过滤条件：一级指标Id
        if(params.getParentIndicatorId() != null && !params.getParentIndicatorId().isEmpty()) {

            //Get INDICATOR ID existing in Parent INDICATOR
            List<Object> indicatorIdList = this.usageIndicatorManager.getAll().stream()
                    .filter(i -> params.getParentIndicatorId().equalsIgnoreCase(i.getParentId()))
                    .map(BaseUsageIndicator::getId)
                    .collect(Collectors.toList());

            // The parent match ignores case. When no child indicators exist, "1 <> 1" makes the
            // query return nothing instead of dropping the filter or producing an invalid "in ()".
            if (indicatorIdList.size() == 0) {
                conditionSqlInfoList.add(new DWSqlInfo("1 <> 1", Collections.emptyList()));
            }
            else {
                // With three child ids this becomes "indicatorId in (?, ?, ?)", with the three ids
                // as values.
                conditionSqlInfoList.add(new DWSqlInfo(
                        String.format("indicatorId in (%s)", String.join(", ", Collections.nCopies(indicatorIdList.size(), "?"))),
                        indicatorIdList)
                );
            }
        }

        //结果合并
        String allCondition = conditionSqlInfoList.stream().map(DWSqlInfo::getSql).collect(Collectors.joining(" AND "));

        // The values are gathered in list order, the same order in which the fragments were
        // joined.
        List<Object> allParameters = new ArrayList<>();
        conditionSqlInfoList.forEach(i -> allParameters.addAll(i.getParametersAsList()));

        return new DWSqlInfo(allCondition, allParameters);
    }

    /**
     * Changes the caller's params to page 1 with a size of 99999, so an export holds at most 99999
     * rows.
     */
    @Override
    public Object getExcel(@NotNull @Valid CloudAreaCostAccountingQueryParams params) throws Exception {
        // The page number must be set to 1 so the offset computed in getList is 0.
        params.setPageNumber(1);
        params.setPageSize(99999);

        // Runs the full getList enrichment so the sheet can use the attached name fields.
        DWPaginationListMapServiceResult dataResult = this.getList(params);

        return this.createExcel(params, dataResult.getData());
    }

    //region Private Function
    private byte[] createExcel(CloudAreaCostAccountingQueryParams params, List<Map<String, Object>> dataList) throws Exception{

        // A generic binary type, so clients treat the response as a download.
        String contentType = "application/octet-stream";
        String isv = params.getISV();
        int year = params.getYear();
        int month = params.getMonth();
        String fileNameFormat = "isv-virtually-cost-%s-%s-%s.xlsx";

        // A null ISV becomes "All", for example "isv-virtually-cost-All-<year>-<month>.xlsx". The
        // month is not zero-padded because it is formatted with %s.
        String fileName = String.format(fileNameFormat, isv == null ? "All" : isv, year, month);

        //Set Header
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> responseHeader = context.getResponseHeader();
        responseHeader.put("Content-Type", contentType);
        responseHeader.put("Content-disposition", "attachment;filename=" + fileName);
        // Lets browser scripts on other origins read Content-Disposition and so get the file name,
        // as CORS requires.
        responseHeader.put("Access-Control-Expose-Headers", "Content-Disposition");

        //Create Excel
        DWExcelBuilder excelBuilder = new DWExcelBuilder();
        // The sheet title is localized and takes the same ISV, year and month as the file name.
        DWExcelSheetSetting sheetSetting = excelBuilder.addSheet(I18nUtils.getMessage(
                "costAccountListExcelSheetName", isv == null ? "All" : isv, year, month));

        // Two-key columns fill "%s(%s)" in key order, for example "name(id)" here.
        sheetSetting.addColumn(I18nUtils.getMessage("usageExcelColumnTenantName"))
                .setDataMappingKeys(new String[]{"tenantName", "tenantId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnAppName"))
                .setDataMappingKeys(new String[]{"appName", "appId"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnCloudName")).setDataMappingKey("cloudName");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnAreaName")).setDataMappingKey("areaName");
        // Cost is shown with thousands grouping and two decimals.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnPreCostName")).setDataMappingKey("cost").setCellDataFormat("#,##0.00");

        // Maps unit codes to localized names; a code not listed shows "???". The converter is
        // cloned below for the usage unit column.
        DWExcelColumnSetting chargeUnitColumnSetting = sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnChargeUnitName")).setDataMappingKey("chargeUnit")
                .addDataConvertion("time", I18nUtils.getUsageUnitName("time"))
                .addDataConvertion("byte", I18nUtils.getUsageUnitName("byte"))
                .addDataConvertion("kilobyte", I18nUtils.getUsageUnitName("kilobyte"))
                .addDataConvertion("megabyte", I18nUtils.getUsageUnitName("megabyte"))
                .addDataConvertion("gigabyte", I18nUtils.getUsageUnitName("gigabyte"))
                .addDataConvertion("second", I18nUtils.getUsageUnitName("second"))
                .addDataConvertion("minute", I18nUtils.getUsageUnitName("minute"))
                .addDataConvertion("hour", I18nUtils.getUsageUnitName("hour"))
                .addDataConvertion("day", I18nUtils.getUsageUnitName("day"))
                .addDataConvertion("user", I18nUtils.getUsageUnitName("user"))
                .setDataConversionDefaultValue("???");

        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnISVName")).setDataMappingKeys(new String[]{"isvName", "isv"}, "%s(%s)");
        // The key order puts the indicator id first and its name in parentheses, the reverse of
        // the tenant and app columns.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnIndicatorName")).setDataMappingKeys(new String[]{"indicatorId", "indicatorName"}, "%s(%s)");
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnPrimaryIndicatorName")).setDataMappingKeys(new String[]{"parentIndicatorId", "parentIndicatorName"}, "%s(%s)");
        // Usage amount is shown as a grouped whole number.
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnUsageAmountName")).setDataMappingKey("usageAmount").setCellDataFormat("#,##0");
        // the unit column reuses the charge unit's value conversions
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnUnitName")).setDataMappingKey("usageAmountUnit")
                .getCellProcessor().setCellValueConverter(chargeUnitColumnSetting.getCellProcessor().getCellValueConverter().clone());
        sheetSetting.addColumn(I18nUtils.getMessage("costAccountListExcelColumnModifyReason")).setDataMappingKey("modifyReason");

        // Rows are used as returned by getList, in query order.
        sheetSetting.setDatas(dataList);
        short titleFontColor = IndexedColors.WHITE.index;
        short titleBackgroundColor = IndexedColors.DARK_TEAL.index;
        sheetSetting.setStyle("微軟正黑體", (short)12, titleFontColor, titleBackgroundColor);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The workbook is written fully into memory. Closing a ByteArrayOutputStream has no
        // effect, so toByteArray still works afterward.
        excelBuilder.create().write(bos);
        bos.close();

        byte[] bytes = bos.toByteArray();
        return bytes;
    }

    /**
     * Deletes the batch's old rows by year, month, indicator, cloud and area only. ISV and
     * sourceAppId are not part of the key, so a batch replaces rows for every ISV that share these
     * values.
     */
    private void clearOldDetails(VirtuallyIndicatorParams params) {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        StringBuilder sql = new StringBuilder();

        // A null key value makes "= ?" match nothing in SQL, so that delete removes no rows.
        sql.append("DELETE FROM ").append("crusc_cost_accounting_virtually_usage_details")
                .append(" WHERE year = ? and month = ? and indicatorId = ? and cloud = ? and area = ?");

        // Called only from postYearMonthCost, so the delete runs in that transaction and is rolled
        // back if the insert fails.
        dao.update(option, sql.toString(),
                new Object[]{
                        params.getYear(),
                        params.getMonth(),
                        params.getIndicatorId(),
                        params.getCloud(),
                        params.getArea()
                });
    }
    //endregion
}
