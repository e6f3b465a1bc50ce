/*
 * Serves the paged ISV quota list. A request aimed at another cloud is forwarded there; otherwise
 * rows are read from the crusc_om_isv_quota table in this cloud. Each returned row is enriched in
 * place with display names, the current cloud, a formatted yearMonth and the amount used. The
 * amount used is summed from the overview query service's monthly stats for that tenant and
 * indicator. Enrichment runs per row, so a page costs one monthly stats query for each row whose
 * indicator is known.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.dao.DWQueryStatsColumnType;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageAmountCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageAmountService;
import com.drarenor.app.cloud.resources.service.pojo.CloudAreaQueryParamsUtils;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableCrossCloudQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.UsageStatsPageableQueryParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("OMISVUsageAmountServiceImpl")
public class OMISVUsageAmountServiceImpl implements IOMISVUsageAmountService {

    @Autowired
    private DWDao dao;

    @Autowired
    private ISVInfoProvider provider;

    @Autowired
    private UsageIndicatorManager indicatorManager;

    @Lazy
    @Autowired
    private OMUsageStatsOverviewQueryServiceImpl overviewQueryService;

    @Autowired
    private IOMISVUsageAmountCrossCloudService crossCloudService;

    @Override
    public DWPaginationListMapServiceResult getList(ISVUsageAmountPageableQueryParams params) throws Exception {
        // A non-null converted result means the query targets a cloud other than this one; null
        // means it is answered locally.
        ISVUsageAmountPageableCrossCloudQueryParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);

        if (crossCloudQueryParams != null) {
            // The anonymous TypeToken subclass keeps the generic result type, so the remote reply
            // can be deserialized into a DWPaginationListMapServiceResult.
            Type type = new TypeToken<DWPaginationListMapServiceResult>() {}.getType();
            String[] resourceNames = new String[] {"OMISVUsageAmount", "ListInCurrentCloud"};

            // The original params object, not the converted one, is sent under the key "params",
            // together with the resource names and the "get" method.
            Map<String, Object> invokeParams = new HashMap<>();
            invokeParams.put("params", params);

            return (DWPaginationListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(
                    params.getCloud(),
                    resourceNames,
                    invokeParams,
                    type,
                    "get");
        }

        return getListInCurrentCloud(params);
    }

    @Override
    public DWPaginationListMapServiceResult getListInCurrentCloud(ISVUsageAmountPageableQueryParams params) throws Exception {
        // area is derived from the params here, but it is applied as a filter below only when the
        // request itself carries a non-empty area.
        String area = CloudAreaQueryParamsUtils.getArea(params);

        DWPagableQueryInfo pageableQueryInfo = new DWPagableQueryInfo("crusc_om_isv_quota");
        // totalQuota is computed within the query as the sum of primaryQuota and extraQuota.
        pageableQueryInfo.addSelectField("id",
                "isv",
                "indicatorId",
                "area",
                "year",
                "month",
                "primaryQuota",
                "extraQuota",
                "(primaryQuota + extraQuota) totalQuota",
                "yearMonth");

        pageableQueryInfo.setPageNumber(params.getPageNumber());
        pageableQueryInfo.setPageSize(params.getPageSize());

        // Each filter is added only for a non-null, non-empty value; an empty string means no
        // restriction on that column.
        if (params.getIsv() != null && !params.getIsv().isEmpty()) {
            pageableQueryInfo.addEqualInfo("isv", params.getIsv());
        }

        if (params.getIndicatorId() != null && !params.getIndicatorId().isEmpty()) {
            pageableQueryInfo.addEqualInfo("indicatorId", params.getIndicatorId());
        }

        if (params.getArea() != null && !params.getArea().isEmpty()) {
            pageableQueryInfo.addEqualInfo("area", area);
        }

        // Both bounds are inclusive and independent, so giving only one yields an open-ended
        // range; they compare against yearMonth as read, before the reformatting below.
        if (params.getYearMonthBegin() != null && !params.getYearMonthBegin().isEmpty()) {
            pageableQueryInfo.addFieldInfo("yearMonth", DWQueryValueOperator.GreaterThanOrEqualTo, params.getYearMonthBegin());
        }

        if (params.getYearMonthEnd() != null && !params.getYearMonthEnd().isEmpty()) {
            pageableQueryInfo.addFieldInfo("yearMonth", DWQueryValueOperator.LessThanOrEqualTo,  params.getYearMonthEnd());
        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // 关闭租户过滤，依照查询条件过滤租户

        DWPaginationQueryResult queryResult = this.dao.selectWithPage(pageableQueryInfo, option);
        // Rows of the primary table are modified in place, so the page wrapped into the result at
        // the end carries the added columns.
        DWDataTable dataTable = queryResult.getDataSet().getTables().getPrimaryTable();
        for (DWDataRow row : dataTable.getRows()) {
            String isv = (String) row.get("isv");

            Integer year = (Integer) row.get("year");
            Integer month = (Integer) row.get("month");

            row.set("isvName", this.provider.getTenantInfo(isv).getName());

            UsageIndicator indicator = this.indicatorManager.get((String) row.get("indicatorId"));

            row.set("indicatorName", indicator == null ? "" : indicator.getName());
            // An unknown indicator id yields an empty name and the marker <NONE> for both unit
            // fields instead of failing.
            row.set("unit", indicator == null ? "<NONE>" : indicator.getUsageUnit());
            row.set("unitName", indicator == null ? "<NONE>" : I18nUtils.getUsageUnitName(indicator.getUsageUnit()));
            // Overwrites the selected yearMonth with a display form: %04d pads the year to four
            // digits and %02d the month to two, so month 3 becomes 03.
            row.set("yearMonth", String.format("%04d/%02d", year, month));
            row.set("areaName", I18nUtils.getAreaI18nName((String) row.get("area")));
            // Rows read by this method belong to the current cloud, so both cloud columns come
            // from UsageDataUtils rather than from the row.
            row.set("cloud", UsageDataUtils.getCurrentCloud());
            row.set("cloudName", I18nUtils.getCloudI18nName(UsageDataUtils.getCurrentCloud()));

            attachUsedUsageAmount(row, isv, indicator, year, month);
        }

        DWPaginationListMapServiceResult result = new DWPaginationListMapServiceResult(queryResult);

        return result;
    }

    /**
     * Sums the usage recorded for one tenant and one indicator in the given year and month, and
     * stores it on the row as usedUsageAmount.
     */
    private void attachUsedUsageAmount(DWDataRow row,
                                       String tenantId,
                                       UsageIndicator indicator,
                                       int year,
                                       int month) throws Exception {
        BigDecimal usedUsageAmount = new BigDecimal(0);
        // The column is set to zero first so that it exists even when the early return below skips
        // the stats query.
        row.set("usedUsageAmount", usedUsageAmount);

        // unknown indicator: nothing to sum, keep zero
        if (indicator == null) {
            return;
        }

        // A single-element set restricts the stats query to this one indicator.
        LinkedHashSet indicatorIdSet = new LinkedHashSet<>();
        indicatorIdSet.add(indicator.getId());

        UsageStatsPageableQueryParams pageableQueryParams = new UsageStatsPageableQueryParams();
        pageableQueryParams.setTargetIndicatorIdList(indicatorIdSet);

        // Limits the stats to entries whose tenant id equals the row's isv.
        DWQueryStatsColumnType condition = new DWQueryStatsColumnType();
        condition.setType(StatsColumnType.TenantId);
        condition.setOperator(DWQueryValueOperator.Equals);
        condition.setValues(Collections.singletonList(tenantId));
        pageableQueryParams.setColumnTypeConditions(Collections.singletonList(condition));

        DWPaginationListMapServiceResult result = this.overviewQueryService.getMonth(year, month, pageableQueryParams);

        List<Map<String, Object>> usedUsageAmountList = result.getData();
        // Adds every usageAmount starting from BigDecimal.ZERO, so an empty stats page gives zero
        // and amounts of 1.5 and 2 give 3.5.
        BigDecimal usageAmount = usedUsageAmountList.stream()
                .map(i -> (BigDecimal) i.get("usageAmount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        row.set("usedUsageAmount", usageAmount);
    }
}
