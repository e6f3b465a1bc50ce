/*
 * Defines the bean for indicator "11-2-kmo", which counts each row of
 * details_general_service_invocations as one service invocation and fills
 * stats_general_service_invocations under the fixed category sourceAppId=kmo. Rows carry the app
 * id in sysId and the time in invokeTime. The resource owner is taken from eventSource under the
 * alias sourceAppId, the same name the category uses. The details table is marked as partitioned
 * for prod and test, and no schedule times are set.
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
public class KMOSrvInvIndicatorConfiguration {

    @Bean
    public UsageIndicator kmoSrvInvIndicator(StandardUsageStatsDao standardUsageStatsDao,  StandardUsageDetailsDao standardUsageDetailsDao){
        // 可取用资源 - 服务事件数量(知识中台服务调用)(11-2-kmo)
        StandardUsageIndicator indicator =
                new StandardUsageIndicator("11-2-kmo", "知識中台服務調用事件", UsageType.RUNTIME_TIME);
        // Seven area pairs are enabled; only this bean and the LMC bean include aliyun paas.
        indicator.addSupportArea("aliyun", "paas");
        indicator.addSupportArea("aliyun", "test");
        indicator.addSupportArea("aliyun", "prod");
        indicator.addSupportArea("huawei", "prod");
        indicator.addSupportArea("huawei", "test");
        indicator.addSupportArea("azure", "test");
        indicator.addSupportArea("azure", "prod");
        indicator.setOrder(91);
        // 使用量计量单位
        indicator.setUsageUnit("time");
        // 设置 明细资料 资讯(固定配置)
        String detailsTableName = "details_general_service_invocations";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);
        detailsTableInfo.setISVTenantIdColumnName(null);
        detailsTableInfo.setAppIdColumnName("sysId");
        detailsTableInfo.setUsageDateTimeColumnName("invokeTime");
        // Partitioning is declared by environment name, so paas, although listed among the
        // supported areas, gets no partitioned flag here.
        detailsTableInfo.setPartitioned("prod");
        detailsTableInfo.setPartitioned("test");
        detailsTableInfo.enableUsageDateColumn();
        // 以属于哪一个服务商作为区分,通过eventSource找到对应信息
        detailsTableInfo.setResourceOwnerAppIdGroupColumn(new FieldInfo("eventSource", "sourceAppId"));
        // Each row counts as one invocation, so no amount column is configured.
        detailsTableInfo.setUsageAmountPerRow();

        // 设置 统计资料 资讯
        String statsTableName = "stats_general_service_invocations";
        // The stats info takes the details info, including the eventSource group column exposed as
        // sourceAppId, which the category below fixes to kmo.
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName, detailsTableInfo);
        //设定此对应关系的sourceAppId固定为kmo
        statsTableInfo.setCategory("sourceAppId", "kmo");

        // 设置使用的数据源资讯
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo, detailsTableInfo);
        indicator.setDataSourceInfo(ds);

        // 添加计算结果的同义词表名
        standardUsageStatsDao.addAcceptableName(statsTableName);
        // Registered in the one-argument form, like the EMC and ESP beans.
        standardUsageDetailsDao.addAcceptableName(detailsTableName);
        return indicator;
    }
}
