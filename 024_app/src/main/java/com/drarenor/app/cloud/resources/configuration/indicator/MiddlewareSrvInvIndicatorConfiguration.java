/*
 * Creates the Spring bean for the middleware service-invocation usage indicator, built on the same
 * details and stats tables as the log-center indicator. It covers the same cloud and zone pairs
 * but sets no schedule times. It narrows the stats table to a fixed list of source app ids, then
 * registers both table names with the DAOs before returning the bean.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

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

@Configuration
public class MiddlewareSrvInvIndicatorConfiguration {

    @Bean
    public UsageIndicator middlewareSrvInvIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                    StandardUsageDetailsDao standardUsageDetailsDao){
        // This id differs from the log-center id, but both read
        // details_general_service_invocations and stats_general_service_invocations.
        StandardUsageIndicator indicator = new StandardUsageIndicator("11-1-middleware","中間件服務調用事件", UsageType.RUNTIME_TIME);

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

        //顺序
        indicator.setOrder(90);

        //设定指标单位
        indicator.setUsageUnit("time");

        String detailsTableName = "details_general_service_invocations";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        //没有ISV租戶
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("sysId");

        //summary标准栏位
        detailsTableInfo.setUsageDateTimeColumnName("invokeTime");

        // Partitioning matches the log-center indicator: prod and test only.
        detailsTableInfo.setPartitioned("prod");
        detailsTableInfo.setPartitioned("test");
        detailsTableInfo.enableUsageDateColumn();
        detailsTableInfo.setResourceOwnerAppIdGroupColumn(new FieldInfo("eventSource", "sourceAppId"));

        detailsTableInfo.setUsageAmountPerRow();

        String statsTableName = "stats_general_service_invocations";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName,detailsTableInfo);
        // This category list is the main difference from the log-center setup. Only the eight
        // listed sourceAppId values are counted under this indicator, and adding a middleware
        // means extending this list.
        statsTableInfo.setCategory("sourceAppId", "iam", "cac", "lmc", "dmc", "emc", "eoc", "gmc", "omc");

        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo,detailsTableInfo);

        indicator.setDataSourceInfo(ds);

        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        // No sync-data configuration or schedule times are set, unlike the log-center indicator
        // built on the same tables.
        return indicator;
    }
}
