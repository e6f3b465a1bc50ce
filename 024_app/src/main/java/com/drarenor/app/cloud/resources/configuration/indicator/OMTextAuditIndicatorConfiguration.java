/*
 * Creates the Spring bean for the text content-audit usage indicator. It reads the same
 * details_devom_audit and stats_devom_audit tables as the picture-audit indicator. It keeps rows
 * whose type is text, declares its cloud and zone pairs, and registers both table names with the
 * DAOs.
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
public class OMTextAuditIndicatorConfiguration {

    @Bean
    public UsageIndicator omTextAuditIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                               StandardUsageDetailsDao standardUsageDetailsDao){
        // This is a separate indicator over the same tables as 14-1-pic-audit; the stats category
        // below is what keeps the two apart.
        StandardUsageIndicator indicator = new StandardUsageIndicator("14-2-text-audit","文本内容审核次数", UsageType.RUNTIME_TIME);

        //支持範圍
        //阿里云
        indicator.addSupportArea("aliyun","paas");
        indicator.addSupportArea("aliyun","test");
        indicator.addSupportArea("aliyun","prod");

        // Unlike the service-invocation indicators, no huawei areas are added.
        indicator.addSupportArea("azure","test");
        indicator.addSupportArea("azure","prod");

        //顺序
        indicator.setOrder(220);

        //设定指标单位
        indicator.setUsageUnit("time");

        // The detail column setup matches the picture-audit indicator line for line, so changes to
        // this table's columns belong in both files.
        String detailsTableName = "details_devom_audit";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);

        detailsTableInfo.setCallTenantIdGroupColumn(new FieldInfo("callTenantId", "callTenantId"));

        detailsTableInfo.setAppIdColumnName("appId",true);

        //summary标准栏位
        detailsTableInfo.setUsageDateTimeColumnName("auditTime");

        detailsTableInfo.setGroupColumns(new FieldInfo("type"));

        detailsTableInfo.setUsageAmountPerRow();

        String statsTableName = "stats_devom_audit";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName,detailsTableInfo);
        // Only rows with type text are counted; the picture indicator takes img.
        statsTableInfo.setCategory("type","text");
        // No collection info or schedule times are set, so this indicator has no HTTP query URLs
        // of its own.
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo,detailsTableInfo);


        indicator.setDataSourceInfo(ds);

        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
}
