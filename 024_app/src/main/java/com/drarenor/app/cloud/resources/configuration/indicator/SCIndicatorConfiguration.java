/*
 * Creates the Spring bean for the service-orchestration invocation usage indicator and attaches
 * the sync-data configuration. It covers huawei prod and test and azure prod, sets default and
 * per-zone times for calculating, clearing and collecting, and keeps detail data for 7 days. Rows
 * in details_sc_service_invocations are identified by appId and grouped by calling tenant, and
 * each row is counted toward stats_sc_service_invocations. Both table names are registered with
 * the DAOs before the bean is returned.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.configuration.SyncDataConfiguration;
import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 服務編排指標配置類
 *
 */
@Configuration
public class SCIndicatorConfiguration {

    @Bean
    public UsageIndicator scIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                      StandardUsageDetailsDao standardUsageDetailsDao,
                                      SyncDataConfiguration syncDataConfiguration){
        // This is the only indicator here that adds no aliyun areas.
        StandardUsageIndicator indicator = new StandardUsageIndicator("11-sc","服务编排調用事件", UsageType.RUNTIME_TIME);


        //华为云
        indicator.addSupportArea("huawei","prod");
        // Azure gets only prod below, unlike the other indicators, which add azure test too.
        indicator.addSupportArea("huawei","test");

        //Azure云
        indicator.addSupportArea("azure","prod");

        //默认排程
        indicator.setDefaultScheduleCalculateTime("01,25,00");
        indicator.setDefaultScheduleClearTime("00,00,00");
        indicator.setDetailDataStorageDays(7);

        //分區
        indicator.setScheduleCalculateTime("paas","00,40,00");
        // A calculate time for paas is set on the line above, though no paas area is added for
        // this indicator.
        indicator.setScheduleCalculateTime("prod","00,45,00");
        indicator.setScheduleCalculateTime("test","00,47,00");

        // The prod override is the same string as the default, so only test collects at a
        // different time.
        indicator.setDefaultScheduleCollectTime("*/1,37,0");
        indicator.setScheduleCollectTime("prod","*/1,37,0");
        indicator.setScheduleCollectTime("test","*/1,34,0");

        //顺序
        indicator.setOrder(890);

        //设定指标单位
        indicator.setUsageUnit("time");

        String detailsTableName = "details_sc_service_invocations";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        //没有ISV租戶
        detailsTableInfo.setISVTenantIdColumnName(null);
        // The ISV tenant column is set to null on the line above, as in the log-center indicator,
        // while the app id column is named with the flag the audit indicators use.
        detailsTableInfo.setAppIdColumnName("appId",true);

        // Usage is grouped by the calling tenant, as in the two audit indicators.
        detailsTableInfo.setCallTenantIdGroupColumn(new FieldInfo("callTenantId","callTenantId"));

        //summary标准栏位
        detailsTableInfo.setUsageDateTimeColumnName("startTime");

        // No partitioning and no category are set for this table, so every details row is counted.
        detailsTableInfo.setUsageAmountPerRow();

        String statsTableName = "stats_sc_service_invocations";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName,detailsTableInfo);

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo,detailsTableInfo);

        indicator.setDataSourceInfo(ds);

        // Both tables are registered with the DAOs' accepted names.
        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        //注入同步數據排程設定
        indicator.setSyncDataConfiguration(syncDataConfiguration);

        // The sync-data configuration is set just before return, after the data source is in
        // place.
        return indicator;
    }
}
