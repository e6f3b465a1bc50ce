/*
 * Writes computed stats rows after filling in the ISV tenant id of each row's app, and leaves the
 * actual storage to subclasses. write first runs attachISVTenantInfo, which changes the rows in
 * place, and then hands the same list to writeCore, so subclasses see the added column. The tenant
 * id is looked up through the injected ISVInfoProvider only when the indicator's details table has
 * no ISV tenant id column of its own.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import com.drarenor.app.cloud.resources.component.APPInfo;
import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractUsageStatsISVProviderWriter implements UsageStatsWriter {

    protected ISVInfoProvider isvInfoProvider;

    /**
     * The provider is checked up front because attachISVTenantInfo may call it for every row.
     */
    public AbstractUsageStatsISVProviderWriter(ISVInfoProvider isvInfoProvider) {
        Objects.requireNonNull(isvInfoProvider);
        this.isvInfoProvider = isvInfoProvider;
    }

    @Override
    public boolean write(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) throws Exception {

        attachISVTenantInfo(context, statsData);
        return writeCore(context, statsData);
    }

    /**
     * Expects the context's indicator to carry Standard details and stats table info; any other
     * type fails the casts.
     */
    public void attachISVTenantInfo(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) throws Exception {

        StandardDetailsTableInfo tableInfo = (StandardDetailsTableInfo) context.getIndicator()
                                                                               .getDataSourceInfo()
                                                                               .getDetailsTableInfo();
        if (tableInfo.getISVTenantIdColumnName() == null) {
            StandardStatsTableInfo standardStatsTableInfo = (StandardStatsTableInfo) context.getIndicator()
                                                                                            .getDataSourceInfo()
                                                                                            .getStatsTableInfo();
            for (Map<String, Object> row : statsData) {
                String appId = (String) row.get(standardStatsTableInfo.getAppIdColumnName());
                APPInfo appInfo = isvInfoProvider.getAppInfo(appId);
                String tenantId;
                // An app the provider returns nothing for gets an empty tenant id rather than no
                // entry, so the column key is set on every row.
                if (appInfo == null) {
                    tenantId = "";
                } else {
                    tenantId = appInfo.getTenantId();
                }
                row.put(standardStatsTableInfo.getIsvTenantIdColumnName(), tenantId);
            }
        }
    }

    protected abstract boolean writeCore(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) throws Exception;
}
