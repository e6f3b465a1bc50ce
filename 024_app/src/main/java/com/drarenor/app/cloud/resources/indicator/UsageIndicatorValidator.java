/*
 * Checks that every indicator's statistics and details tables exist for each area that indicator
 * supports in the current cloud, and marks details tables that the database reports as
 * partitioned. The manager-level validateTable creates one ExistTableNameProvider, which reads the
 * matching table names from information_schema in a single query. It then passes that provider to
 * the per-indicator validateTable for each indicator. Missing tables are recorded through
 * SuspendedIndicator's static suspend and addReason calls, and that shared list is read back and
 * logged once all indicators are checked. Any exception is caught and logged rather than passed to
 * the caller.
 */
package com.drarenor.app.cloud.resources.indicator;

import com.drarenor.app.cloud.resources.indicator.pojo.SuspendedIndicator;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 驗證各指標在支援區域所需的統計表與明細表是否存在
 */
public class UsageIndicatorValidator {
    private static Log log = LogFactory.getLog(UsageIndicatorValidator.class);

    @Autowired
    private DWDao dao;

    /**
     * Checks every indicator from the manager against one table snapshot, then logs either a
     * success line or one warning per suspended indicator with its reasons.
     */
    public void validateTable(UsageIndicatorManager indicatorManager) {
        String currentCloud = UsageDataUtils.getCurrentCloud();
        log.info(String.format("UsageIndicatorValidator - check current cloud(%s) indicator tables...",currentCloud));
        try{
            // The provider is built once here, so the whole pass runs a single information_schema
            // query instead of one per indicator or area.
            UsageIndicatorValidator.ExistTableNameProvider tableNameProvider = new UsageIndicatorValidator.ExistTableNameProvider(dao);
            List<UsageIndicator> indicators = indicatorManager.getAll();
            for( UsageIndicator indicator : indicators ){
                this.validateTable(indicator, tableNameProvider);
            }
            // Read after the loop, so it holds whatever SuspendedIndicator has accumulated once
            // every indicator has been processed.
            List<SuspendedIndicator> suspendedIndicators = SuspendedIndicator.getSuspendIndicatorList();
            if( suspendedIndicators.size() == 0 ){
                log.info("UsageIndicatorValidator - All supported areas' table are exists!");
            }else{
                log.error("UsageIndicatorValidator - please check the following suspended issue!");
                for( SuspendedIndicator si : suspendedIndicators ){
                    log.warn(String.format("> indicator(%s) suspended reason = %s",si.getIndicatorId(),si.getReasons()));
                }
            }
            log.info(String.format("UsageIndicatorValidator - check current cloud(%s) tables finished!",currentCloud));
        }catch(Exception e){
            log.error("UsageIndicatorValidator - validateTable unexpected exception!",e);
        }

    }

    /**
     * Returns null when both tables exist in every supported area; otherwise it returns the object
     * from the last suspend call made for this indicator.
     */
    public SuspendedIndicator validateTable(UsageIndicator indicator, UsageIndicatorValidator.ExistTableNameProvider existTableNameProvider){
        SuspendedIndicator suspendReason = null;
        String currentCloud = UsageDataUtils.getCurrentCloud();
        Set<String> supportedAreaSet = indicator.getSupportedArea(currentCloud);
        log.info(String.format(">> indicator id = %s >> supported area >> %s",indicator.getId(),supportedAreaSet));
        // Called before the area loop, so this run's result replaces anything previously recorded
        // for this indicator id.
        SuspendedIndicator.removeSuspend(indicator.getId());
        for( String area : supportedAreaSet ){
            String statsTableName = indicator.getDataSourceInfo().getStatsTableInfo().getName(area);
            String detailsTableName = indicator.getDataSourceInfo().getDetailsTableInfo().getName(area);
            boolean statsTableExist = existTableNameProvider.isExists(statsTableName);
            boolean detailsTableExist = existTableNameProvider.isExists(detailsTableName);

            // Example: in an area where the stats table exists but the details table does not,
            // only the "Details table(...) is not exist!" reason is added for that area.
            if( !statsTableExist || !detailsTableExist ){
                suspendReason = SuspendedIndicator.suspend(indicator.getId());
                if( !detailsTableExist ){
                    suspendReason.addReason(area,String.format("Details table(%s) is not exist!",detailsTableName));
                }
                if( !statsTableExist ){
                    suspendReason.addReason(area,String.format("Statistic table(%s) is not exist!",statsTableName));
                }
            }
            // A details table counts as partitioned only if it also exists, and the flag is set
            // per area on the indicator's details table info.
            if(detailsTableExist && existTableNameProvider.isPartitioned(detailsTableName)){
                indicator.getDataSourceInfo().getDetailsTableInfo().setPartitioned(area);
            }
        }
        return suspendReason;
    }

    /*
        get all stats/details table names and their partition information.
     */
    public static class ExistTableNameProvider{
        private List<String> existTableNames;
        private List<String> partitionedTableNames;

        public ExistTableNameProvider(DWDao dao){
            // In SQL LIKE, '_' matches any single character and '%' matches any run of characters,
            // so these patterns match more than the literal "stats_" and "details_" prefixes.
            String statsTablePrefix = "stats_%";
            String detailsTablePrefix = "details_%";
            String sql = "SELECT table_name, create_options FROM information_schema.tables WHERE table_name LIKE ? OR table_name LIKE ?";

            DWDataSetOperationOption option = new DWDataSetOperationOption();
            // This query reads database metadata rather than a tenant's data set, so the tenant
            // and management-field options are turned off.
            option.setTenantEnabled(false);
            option.setManagementFieldEnabled(false);
            List<Map<String, Object>> result = dao.select(option,sql,new Object[]{statsTablePrefix, detailsTablePrefix});
            this.existTableNames = result.stream().map(r -> (String) r.get("table_name")).collect(Collectors.toList());
            // A table is listed here only when its create_options value equals "partitioned",
            // ignoring case.
            this.partitionedTableNames = result.stream()
                    .filter(r -> "partitioned".equalsIgnoreCase((String) r.get("create_options")))
                    .map(r -> (String) r.get("table_name")).collect(Collectors.toList());
        }

        /**
         * A linear, case-insensitive scan, so "STATS_A" matches a stored "stats_a".
         */
        private boolean isExists(String tableName){
            return existTableNames.stream().anyMatch(existTableName -> tableName.equalsIgnoreCase(existTableName));
        }

        private boolean isPartitioned(String tableName){
            return partitionedTableNames.stream().anyMatch(existTableName -> tableName.equalsIgnoreCase(existTableName));
        }
    }
}
