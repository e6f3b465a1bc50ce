/*
 * Creates the Spring bean for the log-center service-invocation usage indicator and wires it to
 * its data. The bean declares the cloud and zone pairs it covers and sets default and per-zone
 * schedule times for calculating, clearing and collecting. It then describes the shared details
 * table and the stats table derived from it. Both table names are registered with the stats and
 * details DAOs, and the injected sync-data configuration is attached before the bean is returned.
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
 * 日誌中心服務調用指標配置類
 *
 */
@Configuration
public class LMCSrvInvIndicatorConfiguration {

    @Bean
    public UsageIndicator lmcSrvInvIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                             StandardUsageDetailsDao standardUsageDetailsDao,
                                             SyncDataConfiguration syncDataConfiguration){
        // MiddlewareSrvInvIndicatorConfiguration reads the same two tables under its own id, so
        // table-level changes here should be checked against that indicator too.
        StandardUsageIndicator indicator = new StandardUsageIndicator("11-event-log","日誌中心服務調用事件", UsageType.RUNTIME_TIME);

        //支持範圍
        //阿里云
        indicator.addSupportArea("aliyun","paas");
        indicator.addSupportArea("aliyun","test");
        indicator.addSupportArea("aliyun","prod");

        //华为云
        indicator.addSupportArea("huawei","prod");
        indicator.addSupportArea("huawei","test");

        //Azure云
        indicator.addSupportArea("azure","test");
        indicator.addSupportArea("azure","prod");

        //默认排程
        indicator.setDefaultScheduleCalculateTime("01,20,00");
        indicator.setDefaultScheduleClearTime("00,42,00");
        // Details are kept for 7 days, and the clear time above is set only as a default, with no
        // per-zone overrides.
        indicator.setDetailDataStorageDays(7);

        //分區
        indicator.setScheduleCalculateTime("paas","00,33,00");
        indicator.setScheduleCalculateTime("prod","00,35,00");
        indicator.setScheduleCalculateTime("test","00,37,00");

        // Collect time has overrides for prod and test only, and the test override is the same
        // string as the default, so only prod actually differs. No paas entry is set.
        indicator.setDefaultScheduleCollectTime("*/1,17,0");
        indicator.setScheduleCollectTime("prod","*/1,15,0");
        indicator.setScheduleCollectTime("test","*/1,17,0");

        //顺序
        indicator.setOrder(990);

        //设定指标单位
        indicator.setUsageUnit("time");

        String detailsTableName = "details_general_service_invocations";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        //没有ISV租戶
        detailsTableInfo.setISVTenantIdColumnName(null);
        // The ISV tenant column was set to null just above, so only sysId identifies the app in
        // this table.
        detailsTableInfo.setAppIdColumnName("sysId");

        //summary标准栏位
        detailsTableInfo.setUsageDateTimeColumnName("invokeTime");
        // Only prod and test are marked partitioned, even though paas is also a supported zone for
        // this indicator.
        detailsTableInfo.setPartitioned("prod");
        detailsTableInfo.setPartitioned("test");
        detailsTableInfo.enableUsageDateColumn();
        // The second name, sourceAppId, is the column the middleware indicator filters its
        // categories on.
        detailsTableInfo.setResourceOwnerAppIdGroupColumn(new FieldInfo("eventSource", "sourceAppId"));
        detailsTableInfo.setUsageAmountPerRow();

        String statsTableName = "stats_general_service_invocations";
        // The stats table info takes the details table info, so every details setting is made
        // before this line.
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName,detailsTableInfo);

        // No collection info is attached to this data source, unlike the picture-audit indicator,
        // so no HTTP detail query is configured here.
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo,detailsTableInfo);

        indicator.setDataSourceInfo(ds);

        // Both tables must be added to the DAOs' accepted names for this indicator's data to be
        // read or written through them.
        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);
        // The sync-data configuration is set last, after the data source is in place.
        indicator.setSyncDataConfiguration(syncDataConfiguration);
        return indicator;
    }
}
