/*
 * Defines the bean for the storage indicator "22-lmc-logs", whose usage amount is the size column
 * of details_lmc_logs in bytes, with queryTime as the usage time and appId as the app id. It
 * follows the same path as the other beans here. First come schedules and order on the indicator,
 * then the details info, then stats info built from it, then a data source joining both, and
 * finally table-name registration with the DAOs. It also sets a detail storage period of 7 days
 * and attaches sync data configuration.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.configuration.SyncDataConfiguration;
import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LMCLogsIndicatorConfiguration {

    @Bean
    public UsageIndicator lmcLogsIndicator(StandardUsageStatsDao standardUsageStatsDao,
        StandardUsageDetailsDao standardUsageDetailsDao, SyncDataConfiguration syncDataConfiguration){
        // 可取用资源 - 日志中心日志存储大小(22-lmc-logs)
        StandardUsageIndicator indicator =
                new StandardUsageIndicator("22-lmc-logs", "日誌中心日誌存儲大小", UsageType.STORAGE);
        indicator.addSupportArea("aliyun", "paas");
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");
        indicator.addSupportArea("huawei", "prod");
        indicator.addSupportArea("huawei", "test");
        indicator.addSupportArea("azure", "test");
        // These are the same seven pairs as the KMO indicator.
        indicator.addSupportArea("azure", "prod");
        // 设置排程时间
        indicator.setDefaultScheduleCalculateTime("01,20,00");
        indicator.setDefaultScheduleClearTime("00,39,00");
        // This is the only bean in this package that calls setDetailDataStorageDays.
        indicator.setDetailDataStorageDays(7);
        indicator.setScheduleCalculateTime("prod", "00,20,00");
        indicator.setScheduleCalculateTime("test", "00,22,00");
        indicator.setDefaultScheduleCollectTime("*/1,7,0");
        indicator.setScheduleCollectTime("prod", "*/1,7,0");
        indicator.setScheduleCollectTime("test", "*/1,5,0");
        indicator.setOrder(150);

        // 使用量计量单位
        indicator.setUsageUnit("byte");

        // 设置 明细资料 资讯(固定配置)
        String detailsTableName = "details_lmc_logs";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("appId");
        // The amount is read from size instead of being counted per row, and it is expressed in
        // the byte unit set above.
        detailsTableInfo.setUsageAmountColumnName("size");
        detailsTableInfo.setUsageDateTimeColumnName("queryTime");

        // 设置 统计资料 资讯
        String statsTableName = "stats_lmc_logs";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        // 设置使用的数据源资讯
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);
        indicator.setDataSourceInfo(ds);

        // Set after the data source, as in the ESP bean.
        indicator.setSyncDataConfiguration(syncDataConfiguration);

        // 添加计算结果的同义词表名
        standardUsageStatsDao.addAcceptableName(statsTableName, true);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);
        return indicator;
    }
}
