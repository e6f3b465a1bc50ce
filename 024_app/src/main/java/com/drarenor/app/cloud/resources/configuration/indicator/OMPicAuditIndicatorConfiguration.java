/*
 * Creates the Spring bean for the picture content-audit usage indicator and gives it an HTTP
 * collection setup. Details come from details_devom_audit, grouped by type, and the stats table
 * takes only rows whose type is img. Per-zone detail query URLs are read from the Spring
 * Environment using keys built from the indicator id. The collection info joins those URLs with a
 * response wrapper, a request supplier, the injected details collector and a header supplier, and
 * is attached to the data source before the indicator.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.dao.StandardUsageDetailsDao;
import com.drarenor.app.cloud.resources.dao.StandardUsageStatsDao;
import com.drarenor.app.cloud.resources.indicator.StandardUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpDAPResponseDataWrapper;
import com.drarenor.app.cloud.resources.indicator.collector.DapCollectorHttpHeaderSupplier;
import com.drarenor.app.cloud.resources.indicator.collector.StandardDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.indicator.pojo.DataCollectionInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.FieldInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class OMPicAuditIndicatorConfiguration {

    /**
     * Read only when the bean method builds the per-zone query URLs.
     */
    @Autowired
    private Environment environment;

    /**
     * Used only to build property keys below. It is public, static and not final, and holds the
     * same literal as the constructor argument at the next bean line.
     */
    public static String INDICATOR_ID_OM_PIC_AUDIT_STORAGE = "14-1-pic-audit";

    @Bean
    public UsageIndicator omPicAuditIndicator(StandardUsageStatsDao standardUsageStatsDao,
                                                   StandardUsageDetailsDao standardUsageDetailsDao,
                                              @Qualifier("standardDetailsCollector") StandardDetailsCollector standardDetailsCollector,
                                              DapCollectorHttpHeaderSupplier dapCollectorHttpHeaderSupplier){
        // The id is written out again here instead of using INDICATOR_ID_OM_PIC_AUDIT_STORAGE, so
        // the two must be changed together or the URL keys stop matching this indicator.
        StandardUsageIndicator indicator = new StandardUsageIndicator("14-1-pic-audit","图片内容审核次数", UsageType.RUNTIME_TIME);

        //支持範圍
        //阿里云
        indicator.addSupportArea("aliyun","paas");
        indicator.addSupportArea("aliyun","test");
        indicator.addSupportArea("aliyun","prod");

        indicator.addSupportArea("azure","test");
        indicator.addSupportArea("azure","prod");

        // Only default calculate and collect times are set, with no per-zone overrides.
        indicator.setDefaultScheduleCalculateTime("01,45,00");

        indicator.setDefaultScheduleCollectTime("*/1,05,0");

        //顺序
        indicator.setOrder(210);

        //设定指标单位
        indicator.setUsageUnit("time");

        String detailsTableName = "details_devom_audit";
        StandardDetailsTableInfo detailsTableInfo = new StandardDetailsTableInfo(detailsTableName);

        detailsTableInfo.setCallTenantIdGroupColumn(new FieldInfo("callTenantId", "callTenantId"));

        // The same call, with the same flag, appears in the text-audit and service-orchestration
        // indicators.
        detailsTableInfo.setAppIdColumnName("appId",true);

        //summary标准栏位
        detailsTableInfo.setUsageDateTimeColumnName("auditTime");

        // Grouping by type is what lets the img and text audit indicators share one details table.
        detailsTableInfo.setGroupColumns(new FieldInfo("type"));

        detailsTableInfo.setUsageAmountPerRow();

        String statsTableName = "stats_devom_audit";
        StandardStatsTableInfo statsTableInfo = new StandardStatsTableInfo(statsTableName,detailsTableInfo);
        // The text-audit indicator uses the same tables with category text, so the type value
        // alone separates the two counts.
        statsTableInfo.setCategory("type","img");
        DataSourceInfo ds = DataSourceInfo.create(statsTableInfo,detailsTableInfo);

        DataCollectionInfo dci = new DataCollectionInfo();
        // The key is built from the indicator id and the zone. Environment.getProperty returns
        // null when the key is absent, so a zone without a configured property gets a null URL.
        dci.setDetailsQueryUrl("prod",environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_OM_PIC_AUDIT_STORAGE,"prod")));
        dci.setDetailsQueryUrl("test",environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_OM_PIC_AUDIT_STORAGE,"test")));
        dci.setDetailsQueryUrl("paas",environment.getProperty(DataCenterIndicatorUtils.getDetailsCollectorUrlKey(INDICATOR_ID_OM_PIC_AUDIT_STORAGE,"paas")));
        // The response data wrapper is created with an empty diamond, so its type parameter is
        // inferred.
        dci.setResponseDataWrapper(new HttpDAPResponseDataWrapper<>());
        //标准CollectorHttpRequestSupplier
        dci.setHttpRequestBaseSupplier(DataCenterIndicatorUtils::createGetStandardRequest);
        //标准DetailsCollector
        dci.setDetailsCollector(standardDetailsCollector);
        //标准http请求头注入
        dci.setHttpHeaderSupplier(dapCollectorHttpHeaderSupplier);

        // The collection info is attached to the data source, and the data source is then set on
        // the indicator.
        ds.setCollectionInfo(dci);

        indicator.setDataSourceInfo(ds);

        standardUsageStatsDao.addAcceptableName(statsTableName);
        standardUsageDetailsDao.addAcceptableName(detailsTableName);

        return indicator;
    }
}
