/*
 * Defines the bean for indicator "51-emc-email", which counts each row of the shared
 * details_emc_usage table as one use and tags its stats_emc_usage entries with the category
 * type=email. The SMS configuration builds the same two tables with the category sms, so the two
 * indicators share storage and differ only in that category. Details rows are grouped by type and
 * by callTenantId, and usage time is read from sendingTime. Sync data configuration is attached to
 * the indicator, and both table names are registered with the DAOs before it is returned.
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

@Configuration
public class EMCEMailIndicatorConfiguration {

    @Bean
    public UsageIndicator emcEmailIndicator(StandardUsageStatsDao standardUsageStatsDao,
        StandardUsageDetailsDao standardUsageDetailsDao, SyncDataConfiguration syncDataConfiguration){
        //可取用资源 - 消息中心E-Mail发送数量(51-emc-email)
        StandardUsageIndicator indicator = new StandardUsageIndicator("51-emc-email", "消息中心-E-Mail發送數量", UsageType.RUNTIME_TIME);
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");
        indicator.addSupportArea("azure", "prod");

        // 设置排程时间
        indicator.setDefaultScheduleCalculateTime("01,15,00");
        indicator.setDefaultScheduleClearTime("00,33,00");
        // Prod and test are given their own calculate times in place of the default 01,15,00.
        indicator.setScheduleCalculateTime("prod", "00,23,00");
        indicator.setScheduleCalculateTime("test", "00,21,00");
        indicator.setDefaultScheduleCollectTime("*/1,10,0");
        indicator.setScheduleCollectTime("prod", "*/1,10,0");
        indicator.setScheduleCollectTime("test", "*/1,8,0");

        // Order 110 sits just before the SMS indicator's 120.
        indicator.setOrder(110);

        // 使用量计量单位
        indicator.setUsageUnit("time");

        // 设置 明细资料 资讯(固定配置)
        String detailsTableName = "details_emc_usage";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("appId");
        detailsTableInfo.setUsageDateTimeColumnName("sendingTime");
        // 使用自定义群组资讯
        detailsTableInfo.setGroupColumns(new FieldInfo("type"));
        // 自定义呼叫租户群组栏位
        detailsTableInfo.setCallTenantIdGroupColumn(new FieldInfo("callTenantId", "callTenantId"));
        // 每笔明细资料计为一次使用量
        detailsTableInfo.setUsageAmountPerRow();
        // This is set on the indicator, not on the details info, even though it sits among the
        // details settings; the SMS bean sets no sync configuration at all.
        indicator.setSyncDataConfiguration(syncDataConfiguration);

        // 设置 统计资料 资讯
        String statsTableName = "stats_emc_usage";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);
        //此通讯类型为email
        statsTableInfo.setCategory("type", "email");

        // 设置使用的数据源资讯
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);
        indicator.setDataSourceInfo(ds);

        // 添加计算结果的同义词表名
        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
}
