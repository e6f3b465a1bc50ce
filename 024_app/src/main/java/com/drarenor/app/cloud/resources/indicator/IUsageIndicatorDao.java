/*
 * Data-access contract for usage indicators. It covers reads of top-level rows, paged and
 * parameterised queries, and writes of DWDataSet data across the crusc_indicator tables.
 * @Validated lets Spring check the jakarta and DWVDTable constraints when the implementation is
 * called through a validating proxy, so a null argument is rejected before the implementation
 * runs.
 */
package com.drarenor.app.cloud.resources.indicator;

import com.drarenor.app.cloud.resources.service.pojo.UsageIndicatorPageableQueryParams;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.validation.DWVDTable;
import com.drarenor.app.data.validation.DWVDTables;

import java.util.List;

import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IUsageIndicatorDao {
    DWDataSet selectPrimaryList() throws Exception;

    DWPaginationQueryResult selectList(UsageIndicatorPageableQueryParams usageIndicatorPageableQueryParams) throws Exception;

    DWDataSet select(List<Object> params) throws Exception;

    DWDataSet selectAll() throws Exception;

    /**
     * Only the crusc_indicator_info table is declared for this write, with operations C and U.
     */
    DWSQLExecutionResult updatePrimary(@NotNull @DWVDTable(name = "crusc_indicator_info", operations = {"C", "U"}) DWDataSet dwDataSet) throws Exception;

    DWSQLExecutionResult deletePrimary(@NotNull List<String> id) throws Exception;

    /**
     * The full write declares the main table plus its six detail tables, each with operations C
     * and U.
     */
    DWSQLExecutionResult update(@NotNull @DWVDTables({@DWVDTable(name = "crusc_indicator_info", operations = {"C", "U"}),
            @DWVDTable(name = "crusc_indicator_ds_details_info", operations = {"C", "U"}),
            @DWVDTable(name = "crusc_indicator_ds_details_group_columns", operations = {"C", "U"}),
            @DWVDTable(name = "crusc_indicator_ds_stats_info", operations = {"C", "U"}),
            @DWVDTable(name = "crusc_indicator_ds_stats_category_columns", operations = {"C", "U"}),
            @DWVDTable(name = "crusc_indicator_ds_collection_info", operations = {"C", "U"}),
            @DWVDTable(name = "crusc_indicator_support_areas", operations = {"C", "U"})}) DWDataSet dwDataSet) throws Exception;

    DWSQLExecutionResult delete(@NotNull List<String> ids) throws Exception;
}
