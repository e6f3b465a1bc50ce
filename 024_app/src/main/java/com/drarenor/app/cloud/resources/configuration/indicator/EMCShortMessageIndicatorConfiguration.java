/*
 * Defines the bean for indicator "51-emc-sms", a near copy of the e-mail indicator over the same
 * details_emc_usage and stats_emc_usage tables, set apart from it only by the stats category
 * type=sms. Each details row counts as one use, grouped by type and callTenantId, with sendingTime
 * as the usage time. Unlike the e-mail bean, it sets no schedule times and no sync data
 * configuration.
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
public class EMCShortMessageIndicatorConfiguration {

    @Bean
    public UsageIndicator emcShortMessageIndicator(StandardUsageStatsDao standardUsageStatsDao, StandardUsageDetailsDao standardUsageDetailsDao){
        //可取用资源 - 消息中心短信发送数量(51-emc-sms)
        StandardUsageIndicator indicator = new StandardUsageIndicator("51-emc-sms", "消息中心-短信發送數量", UsageType.RUNTIME_TIME);
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");
        // These are the same three area pairs as the e-mail indicator, with no huawei entry.
        indicator.addSupportArea("azure", "prod");

        // Order 120 follows the e-mail indicator's 110.
        indicator.setOrder(120);

        // 使用量计量单位
        indicator.setUsageUnit("time");

        // 设置 明细资料 资讯(固定配置)
        String detailsTableName = "details_emc_usage";
        // These details settings repeat the e-mail bean's field for field, so a change to the
        // shared table's columns has to be made in both beans.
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

        // 设置 统计资料 资讯
        String statsTableName = "stats_emc_usage";
        // The stats info is built on the same stats table name as the e-mail bean, and only the
        // category value set below tells the two apart.
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);
        //此通讯类型为sms
        statsTableInfo.setCategory("type", "sms");

        // 设置使用的数据源资讯
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);
        indicator.setDataSourceInfo(ds);

        // 添加计算结果的同义词表名
        standardUsageStatsDao.addAcceptableName(statsTableName);
        // The e-mail bean registers both of these names too, so each DAO receives each name twice.
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
}
