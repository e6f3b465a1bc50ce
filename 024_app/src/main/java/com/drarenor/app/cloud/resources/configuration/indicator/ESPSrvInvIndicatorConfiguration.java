/*
 * Defines the bean for indicator "12-esp", which counts each row of
 * details_esp_service_invocations as one invocation and groups rows by the application prefix of
 * service_ap. Usage time comes from platform_time, with the usage date column enabled, and the app
 * id comes from request_ap. The stats info is derived from these details settings and the data
 * source combines the two; sync data configuration is attached after the data source is set. This
 * bean makes no addSupportArea call, unlike every other bean in this package.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.configuration.SyncDataConfiguration;
import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FunctionFieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ESPSrvInvIndicatorConfiguration {

    @Bean
    public UsageIndicator espSrvInvIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                             StandardUsageDetailsDao standardUsageDetailsDao,
                                             SyncDataConfiguration syncDataConfiguration){

        // ESP稳态服务调用次数 12-esp
        StandardUsageIndicator indicator =
                new StandardUsageIndicator("12-esp", "ESP穩態服務調用次數", UsageType.RUNTIME_TIME);
        // 设置排程时间
        indicator.setDefaultScheduleCalculateTime("01,15,00");
        indicator.setDefaultScheduleClearTime("00,36,00");
        indicator.setScheduleCalculateTime("prod", "00,36,00");
        indicator.setScheduleCalculateTime("test", "00,38,00");
        indicator.setDefaultScheduleCollectTime("*/1,10,0");
        indicator.setScheduleCollectTime("prod", "*/1,20,0");
        indicator.setScheduleCollectTime("test", "*/1,12,0");

        // Order 100 places this bean between the KMO indicator's 91 and the e-mail indicator's
        // 110.
        indicator.setOrder(100);

        // 使用量计量单位
        indicator.setUsageUnit("time");

        // 设置 明细资料 资讯(固定配置)
        String detailsTableName = "details_esp_service_invocations";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("request_ap");
        detailsTableInfo.setUsageDateTimeColumnName("platform_time");
        // Enabled here and in the KMO bean, but not in the EMC, data center or LMC beans.
        detailsTableInfo.enableUsageDateColumn();
        detailsTableInfo.setUsageAmountPerRow();
        // 自定义群组资讯: 以service_ap中第一个'/'之前的部分作为sourceAppId进行分组
        detailsTableInfo.setGroupColumns(new FunctionFieldInfo("service_ap", "sourceAppId").setFunctionFormat("TRIM(SUBSTRING_INDEX(%s, '/', 1))"));

        // 设置 统计资料 资讯
        String statsTableName = "stats_esp_service_invocations";
        // The details info passed in groups by TRIM(SUBSTRING_INDEX(service_ap, '/', 1)) under the
        // alias sourceAppId. Read as MySQL, a value of ' erp/order/query' groups as 'erp', and a
        // value with no '/' groups as its whole trimmed text.
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);

        // 设置使用的数据源资讯
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);
        indicator.setDataSourceInfo(ds);
        // Sync data configuration is attached here, after the data source, whereas the e-mail bean
        // sets it before building the stats info.
        indicator.setSyncDataConfiguration(syncDataConfiguration);

        // 添加计算结果的同义词表名
        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);
        return indicator;
    }

}
